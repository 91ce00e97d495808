/*
 * Callable that swaps in the whole reminder-day set, replacing earlier selections rather than
 * merging.
 */
package ir.talriria.app

import androidx.compose.runtime.MutableState

internal class EditorReminderDaysUpdater(private val state: MutableState<Set<Int>>) : (Set<Int>) -> Unit {
    override fun invoke(input: Set<Int>) { state.value = input }
}
