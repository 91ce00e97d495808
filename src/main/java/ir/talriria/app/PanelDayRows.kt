/*
 * Draws the reminder-day toggles of a settings panel. One row covers the three-days-before warning
 * (day 3) and one covers the due-day notification (day 0), each shown as on when its day is in
 * days. The due-day row goes through setDay, which rewrites defaultDaysState as a JSON array and
 * saves it to preferences.
 */
package ir.talriria.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.json.JSONArray

internal class PanelDayRows(private val days: Set<Int>, private val repo: Repository, private val defaultDaysState: MutableState<String>) {
    @Composable
    operator fun invoke(panel: ColumnScope) {
        ToggleRow("هشدار ۳ روز قبل از سررسید", days.contains(3), DayToggleHandler(days, repo, defaultDaysState))
        // setDay starts from the days captured when this object was built, not from the current
        // defaultDaysState string.
        ToggleRow("اعلان روز سررسید (ساعت ۹:۰۰)", days.contains(0)) { enabled -> setDay(days, repo, defaultDaysState, 0, enabled) }
        Label("پیش‌فرض موارد جدید؛ زمان هر سررسید در فرم قابل تغییر است.", 10, MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/** Adds or removes one day in the default reminder days that new entries start from. */
fun setDay(days: Set<Int>, repo: Repository, defaultDays: MutableState<String>, day: Int, enabled: Boolean) {
    // With days {3}, enabling day 0 gives {3, 0}, sorted descending to "[3,0]". Adding a day
    // already present or removing an absent one leaves the set unchanged.
    defaultDays.value = JSONArray((if (enabled) days + day else days - day).sortedDescending()).toString()
    // The stored preference is the same string that was just put into the state.
    repo.prefs.edit().putString("default_reminder_days", defaultDays.value).apply()
}
