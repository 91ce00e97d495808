/*
 * Renders three settings rows: app theme, default currency unit and calendar type. Each row either
 * toggles or sets shared state, and the currency row also saves its value to preferences.
 */
package ir.talriria.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class SettingsSection(private val showThemeState: MutableState<Boolean>, private val tabState: MutableState<Int>, private val rialState: MutableState<Boolean>, private val repo: Repository) {
    @Composable
    operator fun invoke(panel: ColumnScope) {
        // Shows "سفید" when the current theme has no label in designThemes; tapping shows or hides
        // the picker below.
        SettingRow("قالب رنگی برنامه", designThemes[localDesignTheme.current] ?: "سفید") { showThemeState.value = !showThemeState.value }
        if (showThemeState.value) ThemePicker()
        // Flips between rial and toman and saves the result right away under the "rial"
        // preference.
        SettingRow("واحد پول پیش‌فرض", if (rialState.value) "ریال" else "تومان") { rialState.value = !rialState.value; repo.prefs.edit().putBoolean("rial", rialState.value).apply() }
        // The calendar label is fixed; tapping only switches the tab to index 2.
        SettingRow("نوع تقویم", "شمسی (جلالی)") { tabState.value = 2 }
    }
}
