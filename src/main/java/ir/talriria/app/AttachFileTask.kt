/*
 * Attaches the URI to attachedTo's current id, then reloads files from the DAO so the list
 * includes the new attachment.
 */
package ir.talriria.app

import android.net.Uri

import androidx.compose.runtime.MutableState

suspend fun attachFile(
    repo: Repository,
    uri: Uri,
    attachedTo: MutableState<String>,
    files: MutableState<List<LocalFile>>,
    message: MutableState<String>
) {
    repo.attach(attachedTo.value, uri)
    files.value = repo.dao.files()
    message.value = "پیوست روی گوشی ذخیره شد"
}
