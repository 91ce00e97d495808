/*
 * Supplies a composable Persian back-to-list label whose RowScope receiver suits button content
 * slots.
 */
package ir.talriria.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object BackToListLabel {
    val content: @Composable RowScope.() -> Unit = {
        Text("بازگشت به فهرست")
    }
}
