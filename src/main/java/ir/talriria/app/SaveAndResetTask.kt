package ir.talriria.app

import androidx.compose.runtime.MutableState

internal class SaveAndResetTask(private val repo: Repository, private val list: List<Entry>, private val current: MutableState<String>, private val showNew: MutableState<Boolean>, private val editing: MutableState<Entry?>, private val selected: MutableState<Entry?>) : suspend () -> Unit {
    override suspend fun invoke() {
        // State resets run only after saving finishes; on an empty list, the current workspace is
        // kept unchanged.
        repo.save(list)
        // Switch to the workspace of the saved entries, if any
        // Only the first entry's workspace is used, so a mixed list switches to one workspace.
        current.value = list.firstOrNull()?.workspaceId ?: current.value
        showNew.value = false
        editing.value = null
        selected.value = null
    }
}
