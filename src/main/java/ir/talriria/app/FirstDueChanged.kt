/*
 * Stores the edited first due text and clears the preview, whose dates all counted from the old
 * start.
 */
package ir.talriria.app

import androidx.compose.runtime.MutableState

private class FirstDueChanged(
    private val firstDue: MutableState<String>,
    private val preview: MutableState<List<Pair<String, Long>>>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        firstDue.value = value
        preview.value = emptyList()
    }
}
