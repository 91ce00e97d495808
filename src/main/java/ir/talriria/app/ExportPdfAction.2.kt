package ir.talriria.app

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private class ExportPdfAction(
    private val task: (suspend () -> Unit) -> Unit,
    private val saveDocument: ManagedActivityResultLauncher<String, Uri?>,
    private val rows: List<Entry>,
    private val live: List<Entry>,
    private val rial: MutableState<Boolean>,
    private val output: MutableState<ByteArray?>
) : () -> Unit {
    override fun invoke() {
        task {
            // The PDF is built off the main thread on Dispatchers.Default, so a long table does
            // not block the UI while rendering.
            val bytes = withContext(Dispatchers.Default) {
                buildPdf(rows, live, rial)
            }
            // Bytes are stored before the save picker opens, so the result callback can find them
            // once a Uri is chosen.
            setOutput(output, bytes)
            saveDocument.launch("talriria.pdf")
        }
    }
}
