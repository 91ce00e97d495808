/*
 * Marks the held entry as the current selection, replacing any earlier one.
 */
package ir.talriria.app

import androidx.compose.runtime.MutableState

internal class SelectEntryAction(
    private val entry: Entry,
    private val selected: MutableState<Entry?>
) : () -> Unit {
    override fun invoke() { selected.value = entry }
}
