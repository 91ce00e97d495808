/*
 * Stores the edited annual rate text and clears the preview, whose installments depended on the
 * previous rate.
 */
package ir.talriria.app

import androidx.compose.runtime.MutableState

private class AnnualRateChanged(
    private val annualRate: MutableState<String>,
    private val preview: MutableState<List<Pair<String, Long>>>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        annualRate.value = value
        preview.value = emptyList()
    }
}
