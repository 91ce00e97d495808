package ir.talriria.app

import androidx.compose.runtime.MutableState

/**
 * Click handler that always switches to tab index 2.
 */
internal class SelectTabTwo(private val tab: MutableState<Int>) : () -> Unit {
    override fun invoke() {
        setTab(tab, 2)
    }
}
