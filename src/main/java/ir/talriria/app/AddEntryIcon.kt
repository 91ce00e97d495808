/*
 * Supplies a composable that draws a plus sign at 21sp as a text-based icon.
 */
package ir.talriria.app

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal object AddEntryIcon {
    val content: @Composable () -> Unit = {
        Text("+", fontSize = 21.sp)
    }
}
