/*
 * Handles edits to one preview row's amount: the raw text is always kept, but only a parsable
 * value replaces the row in a fresh list. A failure adds the key amount plus the index, for
 * example amount2, to previewErrors, and a success removes it.
 */
package ir.talriria.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.MutableState

private class PreviewAmountChanged(
    private val scope: ColumnScope,
    private val index: Int,
    private val amountText: MutableState<String>,
    private val rial: Boolean,
    private val preview: MutableState<List<Pair<String, Long>>>,
    private val pair: Pair<String, Long>,
    private val previewErrors: MutableState<Set<String>>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        amountText.value = value
        val result = runCatching {
            val amount = value.parseMoney(rial)
            val list = preview.value.toMutableList()
            // The date comes from the captured pair, not from the list's current entry.
            list[index] = pair.first to amount
            preview.value = list
        }
        // Invalid rows are tracked by key so the field can show an error.
        previewErrors.value = if (result.isFailure) previewErrors.value + "amount$index"
            else previewErrors.value - "amount$index"
    }
}
