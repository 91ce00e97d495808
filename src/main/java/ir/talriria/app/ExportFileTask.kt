/*
 * Loads a local file's bytes, then opens a save dialog using the file's name.
 */
package ir.talriria.app

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

internal class ExportFileTask(private val repo: Repository, private val file: LocalFile, private val saveDocument: ManagedActivityResultLauncher<String, Uri?>, private val output: MutableState<ByteArray?>) : suspend () -> Unit {
    override suspend fun invoke() {
        // Filled before launch, so the bytes are ready for whatever handles the chosen location.
        output.value = repo.fileBytes(file)
        saveDocument.launch(file.name)
    }
}
