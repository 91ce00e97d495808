package ir.talriria.app

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private class ExportPdfAction(
    private val task: (suspend () -> Unit) -> Unit,
    private val live: List<Entry>,
    private val saveDocument: ManagedActivityResultLauncher<String, Uri?>,
    private val rial: MutableState<Boolean>,
    private val output: MutableState<ByteArray?>,
) : () -> Unit {
    override fun invoke() {
        task {
            // Rows are obligations plus non-cancelled payments; cancelled payments never reach the
            // PDF.
            val rows = obligations(live) + live.filter { it.kind == "payment" && it.status != "cancelled" }
            // Rendering runs on Dispatchers.Default to keep the main thread free.
            val bytes = withContext(Dispatchers.Default) { Exports.pdf(rows, live, getRial(rial)) }
            // The bytes are stored before launch so they already exist when the chosen Uri
            // returns.
            setOutput(output, bytes)
            saveDocument.launch("talriria.pdf")
        }
    }
}
