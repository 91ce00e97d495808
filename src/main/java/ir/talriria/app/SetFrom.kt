/*
 * Stores the given string into the from state unchanged.
 */
package ir.talriria.app

import androidx.compose.runtime.MutableState

private class SetFrom(private val from: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        from.value = it
    }
}
