/*
 * Stores the edited count text and empties the preview, whose number of rows came from the old
 * count.
 */
package ir.talriria.app

import androidx.compose.runtime.MutableState

private class CountChanged(
    private val count: MutableState<String>,
    private val preview: MutableState<List<Pair<String, Long>>>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        count.value = value
        preview.value = emptyList()
    }
}
