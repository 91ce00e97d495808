/*
 * Forwards each checked change to setDay, passing the held days, repository, default-days state
 * and the fixed argument 3.
 */
package ir.talriria.app

import androidx.compose.runtime.MutableState

internal class DayToggleHandler(
    private val days: Set<Int>,
    private val repo: Repository,
    private val defaultDays: MutableState<String>
) : (Boolean) -> Unit {
    override fun invoke(isChecked: Boolean) {
        setDay(days, repo, defaultDays, 3, isChecked)
    }
}
