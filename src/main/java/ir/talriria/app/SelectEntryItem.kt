/*
 * Same effect as SelectEntry but private to this file: it stores the entry as selected.
 */
package ir.talriria.app

import androidx.compose.runtime.MutableState

private class SelectEntryItem(private val selected: MutableState<Entry?>) : (Entry) -> Unit {
    override fun invoke(it: Entry) {
        selected.value = it
    }
}
