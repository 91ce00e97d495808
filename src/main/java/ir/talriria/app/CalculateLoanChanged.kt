/*
 * Records the checkbox state and clears both the preview rows and their error keys, so no stale
 * row or flag survives the toggle.
 */
package ir.talriria.app

import androidx.compose.runtime.MutableState

private class CalculateLoanChanged(
    private val calculateLoan: MutableState<Boolean>,
    private val preview: MutableState<List<Pair<String, Long>>>,
    private val previewErrors: MutableState<Set<String>>,
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        calculateLoan.value = checked
        preview.value = emptyList()
        previewErrors.value = emptySet()
    }
}
