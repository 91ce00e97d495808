/*
 * Callable that copies each received string into the held state unchanged.
 */
package ir.talriria.app

import androidx.compose.runtime.MutableState

internal class EditorSayadUpdater(private val state: MutableState<String>) : (String) -> Unit {
    override fun invoke(input: String) { state.value = input }
}
