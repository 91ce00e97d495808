/*
 * Writes each edited company text into its state, with no side effects.
 */
package ir.talriria.app

import androidx.compose.runtime.MutableState

private class CompanyChanged(
    private val company: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) { company.value = value }
}
