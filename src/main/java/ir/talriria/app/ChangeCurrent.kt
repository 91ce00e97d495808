/*
 * Switches the current workspace id and clears the selected entry, so no entry from before the
 * switch stays selected.
 */
package ir.talriria.app

import androidx.compose.runtime.MutableState

internal class ChangeCurrent(
    private val current: MutableState<String>,
    private val selected: MutableState<Entry?>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        current.value = it
        selected.value = null
    }
}
