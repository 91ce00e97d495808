/*
 * Stores the typed amount text and empties the preview list, so no preview outlives the amount it
 * came from.
 */
package ir.talriria.app

import androidx.compose.runtime.MutableState

internal class EditorAmountUpdater(
    private val amountState: MutableState<String>,
    private val previewState: MutableState<List<Pair<String, Long>>>,
) : (String) -> Unit {
    override fun invoke(input: String) {
        amountState.value = input
        previewState.value = emptyList()
    }
}
