/*
 * Selects the entry fixed at construction whenever it is invoked, replacing any current selection.
 */
package ir.talriria.app

import androidx.compose.runtime.MutableState

internal class SelectRelatedEntry(
    private val related: Entry,
    private val selected: MutableState<Entry?>,
) : () -> Unit {
    override fun invoke() {
        selected.value = related
    }
}
