/*
 * Reads the chosen backup file on the IO dispatcher, restores it into the repository with the
 * entered password, then sets a success message.
 */
package ir.talriria.app

import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun importBackupAction(
    repo: Repository, activity: MainActivity, uri: Uri,
    backupPassword: MutableState<String>, message: MutableState<String>,
) {
    val bytes = withContext(Dispatchers.IO) { readBackupBytes(activity, uri) }
    Backup.restore(repo, bytes, backupPassword.value)
    message.value = "پشتیبان بازیابی شد"
}
