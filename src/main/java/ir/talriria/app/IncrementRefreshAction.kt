/*
 * Bumps a counter so anything keyed on it sees a new value.
 */
package ir.talriria.app

import androidx.compose.runtime.MutableState

internal class IncrementRefreshAction(private val refresh: MutableState<Int>) : () -> Unit {
    override fun invoke() {
        refresh.value = refresh.value + 1
    }
}
