/*
 * Stores the edited down text and clears the preview, whose installments used the old down value.
 */
package ir.talriria.app

import androidx.compose.runtime.MutableState

private class DownChanged(
    private val down: MutableState<String>,
    private val preview: MutableState<List<Pair<String, Long>>>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        down.value = value
        preview.value = emptyList()
    }
}
