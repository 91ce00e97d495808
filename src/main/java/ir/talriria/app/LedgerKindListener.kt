/*
 * Text-change callback that stores each edited value, unchanged, in the shared kind state.
 */
package ir.talriria.app

import androidx.compose.runtime.MutableState

internal class LedgerKindListener(private val kind: MutableState<String>) : (String) -> Unit {
    override fun invoke(text: String) {
        kind.value = text
    }
}
