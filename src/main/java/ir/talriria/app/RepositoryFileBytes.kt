/*
 * Returns an attachment's bytes on the IO dispatcher: an existing local path wins, otherwise the
 * server is asked with the vault token and a JSON reply's url is fetched.
 */
package ir.talriria.app

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Request

import org.json.JSONObject

suspend fun Repository.fileBytes(file: LocalFile): ByteArray = withContext(Dispatchers.IO) {
    if (file.path.isNotBlank() && File(file.path).exists()) return@withContext File(file.path).readBytes()
    // پاسخ JSON فقط نشانی فایل را دارد و فایل از همان نشانی جداگانه گرفته می‌شود.
    client.newCall(Request.Builder().url("$baseUrl/api/attachments/${file.remoteId}/")
        .header("Authorization", "Token ${vault.token}").build()).execute().use { r ->
        check(r.isSuccessful) { "دریافت فایل ناموفق بود" }
        if ((r.header("Content-Type") ?: "").contains("application/json")) {
            val pointer = JSONObject(r.body!!.string())
            // This follow-up request sends no Authorization header.
            client.newCall(Request.Builder().url(pointer.getString("url")).build()).execute().use { rr ->
                check(rr.isSuccessful)
                return@withContext rr.body!!.bytes()
            }
        }
        // A missing Content-Type counts as non-JSON, so the body is returned as the file itself.
        r.body!!.bytes()
    }
}
