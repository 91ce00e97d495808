package ir.talriria.app

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.UUID

/** A ledger; dirty until the server has it. */
@Entity(tableName = "spaces")
data class Space(
    @PrimaryKey val id: String = UUID.randomUUID().toString(),
    val name: String,
    val dirty: Boolean = true,
    val updatedAt: Long = System.currentTimeMillis(),
)
