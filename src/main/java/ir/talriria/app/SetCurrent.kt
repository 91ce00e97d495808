/*
 * Writes the given string into current without clearing the selection, unlike ChangeCurrent.
 */
package ir.talriria.app

import androidx.compose.runtime.MutableState

private class SetCurrent(private val current: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        current.value = it
    }
}
