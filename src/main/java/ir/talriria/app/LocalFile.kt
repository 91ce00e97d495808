/*
 * Room row tying a file at a stored path to a record through recordId. The id defaults to a random
 * UUID and remoteId defaults to null.
 */
package ir.talriria.app

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.UUID

@Entity(tableName = "local_files")
data class LocalFile(
    @PrimaryKey val id: String = UUID.randomUUID().toString(),
    val recordId: String,
    val name: String,
    val path: String,
    val remoteId: String? = null,
)
