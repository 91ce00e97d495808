/*
 * Turns the app lock on or off inside the callback passed to activity.unlock, then saves the
 * choice under the "lock" preference.
 */
package ir.talriria.app

import androidx.compose.runtime.MutableState

internal class LockToggle(private val activity: MainActivity, private val repo: Repository, private val lockedState: MutableState<Boolean>) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) { activity.unlock { lockedState.value = enabled; repo.prefs.edit().putBoolean("lock", enabled).apply() } }
}
