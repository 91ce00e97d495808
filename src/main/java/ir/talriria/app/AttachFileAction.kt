/*
 * Click handler that records the target entry, then opens a document picker for PDF, JPEG or PNG
 * files.
 */
package ir.talriria.app

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

internal class AttachFileAction(private val entry: Entry, private val attach: ManagedActivityResultLauncher<Array<String>, Uri?>, private val attachedTo: MutableState<String>) : () -> Unit {
    override fun invoke() {
        // Set before launch, so the id is already in place when the picker returns.
        attachedTo.value = entry.id
        attach.launch(arrayOf("application/pdf", "image/jpeg", "image/png"))
    }
}
