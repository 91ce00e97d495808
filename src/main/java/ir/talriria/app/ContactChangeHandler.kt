/*
 * Writes each new text value straight into the shared contact state, replacing the old one.
 */
package ir.talriria.app

import androidx.compose.runtime.MutableState

private class ContactChangeHandler(private val contact: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        contact.value = it
    }
}
