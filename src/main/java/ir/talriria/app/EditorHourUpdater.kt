/*
 * Callable that writes each hour it receives straight into the held state.
 */
package ir.talriria.app

import androidx.compose.runtime.MutableState

internal class EditorHourUpdater(private val state: MutableState<Int>) : (Int) -> Unit {
    override fun invoke(input: Int) { state.value = input }
}
