/*
 * Stores the edited text in the name state, which LedgerCreateAction reads and then clears.
 */
package ir.talriria.app

import androidx.compose.runtime.MutableState

internal class LedgerNameListener(private val name: MutableState<String>) : (String) -> Unit {
    override fun invoke(text: String) {
        name.value = text
    }
}
