/*
 * Composable Persian label for keeping the phone's copy, whose RowScope receiver fits button
 * slots.
 */
package ir.talriria.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object KeepPhoneCopyLabel {
    val content: @Composable RowScope.() -> Unit = {
        Text("نگه‌داشتن نسخه گوشی")
    }
}
