/*
 * Supplies a composable Persian OK label whose RowScope receiver matches the button content slot
 * type.
 */
package ir.talriria.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object OkLabel {
    val content: @Composable RowScope.() -> Unit = {
        Text(text = "باشه")
    }
}
