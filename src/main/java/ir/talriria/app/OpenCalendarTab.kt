package ir.talriria.app

import androidx.compose.runtime.MutableState

/**
 * Click handler that always switches to tab index 2, closing any open detail so the calendar shows.
 */
internal class OpenCalendarTab(private val tab: MutableState<Int>, private val selected: MutableState<Entry?>) : () -> Unit {
    override fun invoke() {
        tab.value = 2
        // A null selection is what closes the open detail view.
        selected.value = null
    }
}
