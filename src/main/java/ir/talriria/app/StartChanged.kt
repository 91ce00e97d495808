/*
 * Copies each edited start text into its state and nothing else.
 */
package ir.talriria.app

import androidx.compose.runtime.MutableState

private class StartChanged(
    private val start: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) { start.value = value }
}
