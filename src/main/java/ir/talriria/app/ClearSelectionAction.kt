/*
 * Clears the shared selection by setting it to null when invoked.
 */
package ir.talriria.app

import androidx.compose.runtime.MutableState

internal class ClearSelectionAction(private val selected: MutableState<Entry?>) : () -> Unit {
    override fun invoke() { selected.value = null }
}
