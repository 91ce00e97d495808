/*
 * Supplies a composable Persian title stating that the operation failed.
 */
package ir.talriria.app

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object FailureTitle {
    val content: @Composable () -> Unit = {
        Text(text = "عملیات انجام نشد")
    }
}
