/*
 * Supplies a composable Persian delete label whose RowScope receiver matches Material 3 button
 * content slots.
 */
package ir.talriria.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object DeleteLabel {
    val content: @Composable RowScope.() -> Unit = {
        Text(text = "حذف")
    }
}
