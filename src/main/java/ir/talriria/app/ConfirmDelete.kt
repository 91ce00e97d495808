/*
 * Marks one entry as pending deletion by storing it in the shared confirmDelete state.
 */
package ir.talriria.app

import androidx.compose.runtime.MutableState

internal class ConfirmDelete(
    private val e: Entry,
    private val confirmDelete: MutableState<Entry?>,
) : () -> Unit {
    override fun invoke() {
        confirmDelete.value = e
    }
}
