/*
 * Click handler that makes the given entry the selected one in shared state.
 */
package ir.talriria.app

import androidx.compose.runtime.MutableState

internal class SelectEntry(private val selected: MutableState<Entry?>) : (Entry) -> Unit {
    override fun invoke(it: Entry) {
        selected.value = it
    }
}
