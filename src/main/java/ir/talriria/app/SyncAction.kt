/*
 * Sync handler that queues a SyncTask only when constructed with active set; otherwise a click
 * does nothing.
 */
package ir.talriria.app

import androidx.compose.runtime.MutableState

internal class SyncAction(private val active: Boolean, private val task: (suspend () -> Unit) -> Unit, private val message: MutableState<String>, private val repo: Repository) : () -> Unit {
    override fun invoke() {
        if (active) {
            task(SyncTask(repo, message))
        }
    }
}
