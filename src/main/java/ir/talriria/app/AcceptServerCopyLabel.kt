/*
 * Supplies a reusable composable that shows the Persian label for accepting the server's copy.
 */
package ir.talriria.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object AcceptServerCopyLabel {
    val content: @Composable RowScope.() -> Unit = {
        Text("پذیرش نسخه سرور")
    }
}
