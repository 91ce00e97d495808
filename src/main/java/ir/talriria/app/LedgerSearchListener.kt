/*
 * Text-change callback that writes each edited query, unchanged, into the shared search state.
 */
package ir.talriria.app

import androidx.compose.runtime.MutableState

internal class LedgerSearchListener(private val search: MutableState<String>) : (String) -> Unit {
    override fun invoke(text: String) {
        search.value = text
    }
}
