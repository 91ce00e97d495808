/*
 * Click handler that exports every entry not marked deleted as an xlsx workbook: inside the
 * supplied task runner it builds the bytes, stores them in outputState, then opens the
 * save-document launcher with a suggested file name.
 */
package ir.talriria.app

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ExportLedgerClick(private val task: (suspend () -> Unit) -> Unit, private val saveDocument: ManagedActivityResultLauncher<String, Uri?>, private val entriesState: State<List<Entry>>, private val rialState: MutableState<Boolean>, private val outputState: MutableState<ByteArray?>) : () -> Unit {
    override fun invoke() {
        task {
            // Builds the workbook off the main thread, then asks where to save it.
            val bytes = withContext(Dispatchers.Default) { Exports.xlsx(entriesState.value.filter { !it.deleted }, entriesState.value.filter { !it.deleted }, rialState.value) }
            // The bytes are stored before launching so they are already in place when the save
            // result comes back.
            outputState.value = bytes
            saveDocument.launch("talriria-all-ledgers.xlsx")
        }
    }
}
