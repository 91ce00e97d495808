/*
 * Writes the pending output bytes to the chosen URI on the IO dispatcher, then clears output and
 * sets a message.
 */
package ir.talriria.app

import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun saveDocumentAction(activity: MainActivity, uri: Uri, output: MutableState<ByteArray?>, message: MutableState<String>) {
    // A null stream or output throws NullPointerException, leaving output and message untouched.
    withContext(Dispatchers.IO) { activity.contentResolver.openOutputStream(uri)!!.use { it.write(output.value!!) } }
    output.value = null
    message.value = "فایل ذخیره شد"
}
