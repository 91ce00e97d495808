/*
 * Supplies a row-scoped caption that calls Label with the theme's primary color, which is read
 * from MaterialTheme during composition.
 */
package ir.talriria.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

internal val recordSettlementLabel: @Composable RowScope.() -> Unit = {
    Label("✓ ثبت تسویه", 10, MaterialTheme.colorScheme.primary, true)
}
