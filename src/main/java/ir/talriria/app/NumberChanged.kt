/*
 * Writes each edited number text into its state, with no side effects.
 */
package ir.talriria.app

import androidx.compose.runtime.MutableState

private class NumberChanged(
    private val number: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) { number.value = value }
}
