/*
 * Text-change callback that copies each new string, unchanged, into the shared contact state.
 */
package ir.talriria.app

import androidx.compose.runtime.MutableState

internal class LedgerContactListener(private val contact: MutableState<String>) : (String) -> Unit {
    override fun invoke(text: String) {
        contact.value = text
    }
}
