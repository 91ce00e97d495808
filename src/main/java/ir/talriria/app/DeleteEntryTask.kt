package ir.talriria.app

import androidx.compose.runtime.MutableState

internal class DeleteEntryTask(private val repo: Repository, private val entry: Entry, private val confirmDelete: MutableState<Entry?>, private val selected: MutableState<Entry?>) : suspend () -> Unit {
    override suspend fun invoke() {
        // Entries are not removed; a copy flagged as deleted is saved instead
        repo.save(listOf(entry.copy(deleted = true)))
        // Both states are cleared only after the save returns, so a failed save leaves the dialog
        // open.
        confirmDelete.value = null
        selected.value = null
    }
}
