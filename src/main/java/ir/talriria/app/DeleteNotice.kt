/*
 * Composable Persian notice that the record is removed and the removal syncs to other phones.
 */
package ir.talriria.app

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object DeleteNotice {
    val content: @Composable () -> Unit = {
        Text("رکورد از دفتر حذف و این تغییر با گوشی‌های دیگر همگام می‌شود.")
    }
}
