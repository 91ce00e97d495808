/*
 * Room database holding the entries, spaces and local_files tables at schema version 2, reached
 * through a single DAO.
 */
package ir.talriria.app

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(entities = [Entry::class, Space::class, LocalFile::class], version = 2, exportSchema = false)
abstract class LedgerDatabase : RoomDatabase() {
    abstract fun dao(): LedgerDao
}
