/*
 * Builds an xlsx export from the given rows, live entries and rial flag, then starts the
 * save-document launcher.
 */
package ir.talriria.app

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ExportXlsxAction(
    private val task: (suspend () -> Unit) -> Unit,
    private val saveDocument: ManagedActivityResultLauncher<String, Uri?>,
    private val rows: List<Entry>,
    private val live: List<Entry>,
    private val rial: MutableState<Boolean>,
    private val output: MutableState<ByteArray?>
) : () -> Unit {
    override fun invoke() {
        task {
            // Workbook building runs on the Default dispatcher, off the thread that runs the
            // task's coroutine.
            val bytes = withContext(Dispatchers.Default) {
                Exports.xlsx(rows, live, rial.value)
            }
            // The bytes are stored before launch, so output already holds them when the launcher
            // starts.
            output.value = bytes
            saveDocument.launch("talriria.xlsx")
        }
    }
}
