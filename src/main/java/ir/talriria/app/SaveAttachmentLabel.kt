/*
 * Composable row content that shows a fixed prefix followed by the attachment file's name.
 */
package ir.talriria.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class SaveAttachmentLabel(private val file: LocalFile) {
    @Composable operator fun invoke(scope: RowScope) { Text("ذخیره پیوست: ${file.name}") }
}
