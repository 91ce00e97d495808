/*
 * Provides a row-scoped caption lambda that emits one fixed Persian Text.
 */
package ir.talriria.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val previousMonthLabel: @Composable RowScope.() -> Unit = {
    Text("ماه قبل")
}
