/*
 * Supplies a row-scoped caption lambda that passes its text, 10, Color.White and true to Label.
 */
package ir.talriria.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal val monthCalendarLabel: @Composable RowScope.() -> Unit = {
    Label("تقویم ماه ‹", 10, Color.White, true)
}
