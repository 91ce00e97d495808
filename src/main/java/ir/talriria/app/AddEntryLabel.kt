/*
 * Supplies a small, bold, 12sp Persian caption for recording a due-date entry, as a composable
 * with no receiver.
 */
package ir.talriria.app

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal object AddEntryLabel {
    val content: @Composable () -> Unit = {
        Text("ثبت سررسید", fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }
}
