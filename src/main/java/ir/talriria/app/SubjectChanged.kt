/*
 * Writes each edited subject text into its state, with no side effects.
 */
package ir.talriria.app

import androidx.compose.runtime.MutableState

private class SubjectChanged(
    private val subject: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) { subject.value = value }
}
