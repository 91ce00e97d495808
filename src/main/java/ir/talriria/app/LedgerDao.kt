/*
 * Room queries over entries, spaces and local files. observe streams only non-deleted entries,
 * newest first. all and entry also return soft-deleted rows, which callers such as balance and
 * obligations filter themselves. The upserts insert or replace by primary key, and the clear
 * methods empty whole tables.
 */
package ir.talriria.app

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

@Dao
interface LedgerDao {
    @Query("SELECT * FROM entries WHERE NOT deleted ORDER BY updatedAt DESC")
    fun observe(): Flow<List<Entry>>

    @Query("SELECT * FROM entries")
    suspend fun all(): List<Entry>

    @Query("SELECT * FROM entries WHERE id=:id")
    suspend fun entry(id: String): Entry?

    @Upsert
    suspend fun put(entry: Entry)

    @Query("SELECT * FROM spaces ORDER BY updatedAt DESC")
    fun spacesFlow(): Flow<List<Space>>

    @Query("SELECT * FROM spaces")
    suspend fun spaces(): List<Space>

    @Upsert
    suspend fun putSpace(space: Space)

    @Query("SELECT * FROM local_files")
    suspend fun files(): List<LocalFile>

    @Upsert
    suspend fun putFile(file: LocalFile)

    @Query("DELETE FROM entries")
    suspend fun clearRecords()

    @Query("DELETE FROM spaces")
    suspend fun clearSpaces()

    @Query("DELETE FROM local_files")
    suspend fun clearFiles()
}
