/*
 * Confirm handler that queues a DeleteEntryTask for the entry awaiting confirmation.
 */
package ir.talriria.app

import androidx.compose.runtime.MutableState

internal class DeleteEntryAction(private val task: (suspend () -> Unit) -> Unit, private val confirmDelete: MutableState<Entry?>, private val repo: Repository, private val selected: MutableState<Entry?>) : () -> Unit {
    override fun invoke() {
        // The entry is captured now, and a null pending entry throws here.
        task(DeleteEntryTask(repo, confirmDelete.value!!, confirmDelete, selected))
    }
}
