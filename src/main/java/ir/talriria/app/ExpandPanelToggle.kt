/*
 * Click handler that flips the shared expanded flag, so successive calls alternate between true
 * and false.
 */
package ir.talriria.app

import androidx.compose.runtime.MutableState

internal class ExpandPanelToggle(private val expanded: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        expanded.value = !expanded.value
    }
}
