/*
 * Renders open obligations plus payments as PDF bytes, then opens the save-document launcher so
 * the user can store them.
 */
package ir.talriria.app

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ExportPdfAction(
    private val task: (suspend () -> Unit) -> Unit,
    private val live: List<Entry>,
    private val saveDocument: ManagedActivityResultLauncher<String, Uri?>,
    private val rial: MutableState<Boolean>,
    private val output: MutableState<ByteArray?>,
) : () -> Unit {
    override fun invoke() {
        task {
            // Payments with status cancelled are left out. The obligations come from
            // obligations(live).
            val rows = obligations(live) + live.filter { it.kind == "payment" && it.status != "cancelled" }
            // Rendering runs on the Default dispatcher and reads the rial flag at this moment.
            val bytes = withContext(Dispatchers.Default) { Exports.pdf(rows, live, rial.value) }
            output.value = bytes
            // The bytes are already in output when the launcher starts. talriria.pdf is only the
            // suggested file name.
            saveDocument.launch("talriria.pdf")
        }
    }
}
