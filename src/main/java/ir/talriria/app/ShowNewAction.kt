/*
 * Handler that sets the showNew flag to true.
 */
package ir.talriria.app

import androidx.compose.runtime.MutableState

internal class ShowNewAction(private val showNew: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showNew.value = true
    }
}
