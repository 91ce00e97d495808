/*
 * Export handler that queues an ExportFileTask, which loads the file's bytes from the repository,
 * then opens a save dialog named after the file.
 */
package ir.talriria.app

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

internal class ExportFileAction(private val task: (suspend () -> Unit) -> Unit, private val repo: Repository, private val file: LocalFile, private val saveDocument: ManagedActivityResultLauncher<String, Uri?>, private val output: MutableState<ByteArray?>) : () -> Unit {
    override fun invoke() {
        task(ExportFileTask(repo, file, saveDocument, output))
    }
}
