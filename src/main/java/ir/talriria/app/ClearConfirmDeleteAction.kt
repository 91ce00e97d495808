/*
 * Dismiss handler that clears the pending delete confirmation by setting it to null.
 */
package ir.talriria.app

import androidx.compose.runtime.MutableState

internal class ClearConfirmDeleteAction(private val confirmDelete: MutableState<Entry?>) : () -> Unit {
    override fun invoke() {
        confirmDelete.value = null
    }
}
