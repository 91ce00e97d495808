/*
 * Stores the given entry in the editing state, replacing whatever was there.
 */
package ir.talriria.app

import androidx.compose.runtime.MutableState

fun editEntry(editing: MutableState<Entry?>, entry: Entry) {
    editing.value = entry
}
