/*
 * Handles edits to one preview row's date: the raw text is always kept, and only text that
 * Dates.parse accepts replaces the row, stored in parsed form. A failure adds the key date plus
 * the index, for example date0, to previewErrors, and a success removes it.
 */
package ir.talriria.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.MutableState

private class PreviewDateChanged(
    private val scope: ColumnScope,
    private val index: Int,
    private val dateText: MutableState<String>,
    private val preview: MutableState<List<Pair<String, Long>>>,
    private val pair: Pair<String, Long>,
    private val previewErrors: MutableState<Set<String>>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        dateText.value = value
        val result = runCatching {
            val parsed = Dates.parse(value).toString()
            val list = preview.value.toMutableList()
            // The amount is taken from the captured pair.
            list[index] = parsed to pair.second
            preview.value = list
        }
        // Invalid rows are tracked by key so the field can show an error.
        previewErrors.value = if (result.isFailure) previewErrors.value + "date$index"
            else previewErrors.value - "date$index"
    }
}
