/*
 * Copies each new text into the shared to state.
 */
package ir.talriria.app

import androidx.compose.runtime.MutableState

private class ToChangeHandler(private val to: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        to.value = it
    }
}
