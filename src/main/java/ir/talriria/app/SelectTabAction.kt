/*
 * Tab handler that switches to the given index and clears the current selection.
 */
package ir.talriria.app

import androidx.compose.runtime.MutableState

internal class SelectTabAction(private val tab: MutableState<Int>, private val selected: MutableState<Entry?>) : (Int) -> Unit {
    override fun invoke(tabIndex: Int) {
        tab.value = tabIndex
        selected.value = null
    }
}
