/*
 * Runs a repository sync, then posts a fixed confirmation message; a sync that throws skips the
 * message.
 */
package ir.talriria.app

import androidx.compose.runtime.MutableState

internal class SyncTask(private val repo: Repository, private val message: MutableState<String>) : suspend () -> Unit {
    override suspend fun invoke() {
        repo.sync()
        message.value = "همگام\u200cسازی انجام شد"
    }
}
