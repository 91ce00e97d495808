/*
 * Keeps a local Room ledger in step with a remote server and manages the signed-in account. Every
 * call to the server goes through request, which adds the vault token and turns error replies into
 * exceptions. Local writes are marked dirty, and sync later sends them one by one, pulls server
 * records and attachments, and rebuilds reminders. A single non-reentrant mutex orders the public
 * calls that change local state. Methods that already hold the lock call clearLocalUnlocked rather
 * than clearLocal, so the lock is never taken twice.
 */
package ir.talriria.app

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.room.Room
import androidx.room.withTransaction
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import java.io.File
import java.time.LocalDateTime
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

// The server address is a setting: the system property talriria.server, else the given address.
internal val DEFAULT_SERVER get() = System.getProperty("talriria.server") ?: "https://ledger.example/talriria"

class Repository(val context: Context) {
    val db = Room.databaseBuilder(context, LedgerDatabase::class.java, "talriria.db").build()
    val dao = db.dao()
    val prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
    val vault = Vault(context)
    val signedIn get() = vault.token.isNotBlank()
    /**
     * Both the stored flag and a non-blank token are needed, so the flag left from an earlier
     * session has no effect once signed out.
     */
    val activated get() = prefs.getBoolean("activated", false) && vault.token.isNotBlank()
    /**
     * The stored url is read only when DEFAULT_SERVER is blank, which happens only if the system
     * property is set to an empty value.
     */
    val baseUrl get() = DEFAULT_SERVER.ifBlank { prefs.getString("url", "").orEmpty() }
    private val mutex = Mutex()
    fun setBaseUrl(value: String) {
        // When a fixed server is set, only that address is accepted, compared after trailing
        // slashes are removed.
        require(DEFAULT_SERVER.isBlank() || value.trimEnd('/') == DEFAULT_SERVER) { "نشانی سرور این نسخه ثابت است" }
        require(value.startsWith("https://") && Uri.parse(value).host != null) { "نشانی HTTPS سرور لازم است" }
        // The server can be changed only while signed out, so a token is never sent to a different
        // server.
        require(vault.token.isBlank()) { "ابتدا از حساب خارج شوید" }
        prefs.edit().putString("url", value.trimEnd('/')).apply()
    }

    internal val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(25, TimeUnit.SECONDS)
        .build()

    /**
     * A GET sends no body. Other methods send the given JSON, or an empty object when none is
     * given.
     */
    suspend fun request(path: String, method: String = "GET", body: JSONObject? = null): JSONObject = withContext(Dispatchers.IO) {
        require(baseUrl.isNotBlank()) { "نشانی سرور را در تنظیمات وارد کنید" }
        val builder = Request.Builder().url("$baseUrl/api/$path")
        if (vault.token.isNotBlank()) builder.header("Authorization", "Token ${vault.token}")
        if (method != "GET") {
            val payload = (body ?: JSONObject()).toString().toRequestBody("application/json".toMediaType())
            builder.method(method, payload)
        }
        client.newCall(builder.build()).execute().use { response ->
            val text = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                // A 409 reply whose JSON code is record_limit becomes RecordLimitException, so
                // callers can tell the record limit apart from other failures.
                if (response.code == 409 && runCatching { JSONObject(text).optString("code") }.getOrNull() == "record_limit") throw RecordLimitException()
                // The message is the JSON detail field, or the raw text if that field is missing.
                // A body that is not valid JSON gives a fixed message, an empty message gives the
                // status code, and the result is cut to 500 characters.
                throw IllegalStateException(runCatching { JSONObject(text).optString("detail", text) }.getOrElse { "پاسخ سرور معتبر نیست" }
                    .ifBlank { "خطای ارتباط: ${response.code}" }
                    .take(500))
            }
            // A top-level array is wrapped under items, so every caller gets a JSONObject. For
            // example, syncSpaces reads the workspace list from items.
            if (text.startsWith("[")) JSONObject().put("items", JSONArray(text))
            else if (text.isBlank()) JSONObject() else JSONObject(text)
        }
    }

    suspend fun authenticate(phone: String, password: String, code: String = "", purpose: String = "register") {
        val body = JSONObject().put("phone", phone.latin()).put("password", password)
        // A non-blank code selects auth/verify/ with the purpose. Otherwise the call goes to
        // auth/login/ with only phone and password.
        val payload = if (code.isNotBlank()) body.put("code", code.latin()).put("purpose", purpose) else body
        val response = request(if (code.isNotBlank()) "auth/verify/" else "auth/login/", "POST", payload)
        mutex.withLock {
            // A different phone from the stored one means a different account, so that account's
            // local data is erased before the new token is stored.
            if (prefs.getString("phone", "") != response.getString("phone")) clearLocalUnlocked()
            vault.token = response.getString("token")
            prefs.edit().putString("phone", response.getString("phone")).putBoolean("activated", response.getBoolean("activated")).apply()
        }
        // sync takes the mutex itself and the mutex is not reentrant, so it must run after the
        // lock is released.
        sync()
    }

    suspend fun refreshAccount() {
        val response = request("account/")
        prefs.edit().putBoolean("activated", response.getBoolean("activated")).apply()
        sync()
    }

    suspend fun clearLocal() = mutex.withLock { clearLocalUnlocked() }

    private suspend fun clearLocalUnlocked() = withContext(Dispatchers.IO) {
        Reminders.cancelAll(context, dao.all())
        db.withTransaction { db.clearAllTables() }
        File(context.filesDir, "attachments").deleteRecursively()
    }

    suspend fun logout() {
        // The logout request runs first. If it throws, the token and the local data are kept.
        request("auth/logout/", "POST")
        mutex.withLock {
            vault.token = ""
            prefs.edit().remove("activated").remove("phone").apply()
            clearLocalUnlocked()
        }
    }

    suspend fun addSpace(name: String) {
        mutex.withLock {
            require(name.isNotBlank())
            dao.putSpace(Space(name = name.trim().take(100)))
        }
    }

    /**
     * A non-activated account writes straight through to the server, one entry at a time. An
     * activated account saves locally and leaves sending to background work.
     */
    suspend fun save(entries: List<Entry>): Unit = mutex.withLock {
        require(signedIn) { "ابتدا وارد حساب شوید" }
        if (!activated) {
            // More than one entry goes over the record limit. An empty list makes single throw.
            if (entries.size > 1) throw RecordLimitException()
            val entry = entries.single()
            syncSpaces()
            // A fresh mutation id is sent, but saveEntries writes the entries as given.
            val current = entry.copy(mutationId = UUID.randomUUID().toString())
            // The checks run first; their local write is rolled back when the server refuses.
            val result = db.withTransaction {
                saveEntries(entries)
                // This request runs inside the transaction, so a thrown error rolls back the local
                // write.
                request("sync/", "POST", JSONObject().put("mutations", JSONArray().put(mutation(current)))).getJSONArray("results").getJSONObject(0)
            }
            if (result.getString("status") == "conflict") {
                // On a conflict, the server copy, if any, replaces the local row before the error
                // is raised.
                result.optJSONObject("server")?.let { dao.put(decode(it)) }
                error("رکورد در دستگاه دیگری تغییر کرده است. فرم را ببندید و دوباره باز کنید.")
            }
            dao.put(decode(result.getJSONObject("record")))
            Reminders.rebuild(context, dao.all())
            return@withLock
        }
        db.withTransaction {
            saveEntries(entries)
        }
        Reminders.rebuild(context, dao.all())
        // REPLACE with a fixed name keeps at most one pending sync-now job, and that job waits for
        // a network connection.
        WorkManager.getInstance(context).enqueueUniqueWork("sync-now", ExistingWorkPolicy.REPLACE,
            OneTimeWorkRequest.Builder(SyncWorker::class.java).setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()).build())
    }

    /**
     * Every record built from a server reply gets the fixed false in the seventh position.
     */
    private fun decode(record: JSONObject) = Entry(
        record.getString("id"), record.getString("workspace_id"), record.getString("kind"),
        record.getJSONObject("payload").toString(), record.getInt("version"), record.getBoolean("deleted"), false,
    )

    private fun mutation(entry: Entry) = JSONObject()
        .put("mutation_id", entry.mutationId).put("id", entry.id)
        .put("workspace_id", entry.workspaceId).put("kind", entry.kind)
        .put("payload", entry.json()).put("base_version", entry.version)
        .put("deleted", entry.deleted)

    private suspend fun syncSpaces() {
        // Dirty spaces are sent first, so the list pulled next already has them.
        dao.spaces().filter { it.dirty }.forEach { space ->
            request("workspaces/", "POST", JSONObject().put("id", space.id).put("name", space.name))
            dao.putSpace(space.copy(dirty = false))
        }
        val payload = request("workspaces/").getJSONArray("items")
        for (index in 0 until payload.length()) {
            val item = payload.getJSONObject(index)
            // Server spaces overwrite local rows and are stored as clean.
            dao.putSpace(Space(item.getString("id"), item.getString("name"), false))
        }
    }

    suspend fun sync() = withContext(Dispatchers.IO) {
        mutex.withLock {
        if (!signedIn) return@withContext
        syncSpaces()
        // Entries that hold an unresolved conflict wait until resolve clears it.
        val queued = dao.all().filter { it.dirty && it.conflict == null }.sortedBy { it.kind }
        // Upserts go in kind order, then deletes in reverse kind order. For example, dirty kinds a
        // and b are saved a then b, but deleted b then a.
        queued.filterNot { it.deleted }.plus(queued.filter { it.deleted }.asReversed()).forEach { entry ->
            // Entries that reference records still waiting to be sent are left for a later pass.
            val links = listOf("parent_id", "linked_id", "contact_id", "renewal_of").map { entry.json().optString(it) }.filter { it.isNotEmpty() }
            if (links.any { dao.entry(it)?.dirty == true }) return@forEach
            val response = request("sync/", "POST", JSONObject().put("mutations", JSONArray().put(mutation(entry))))
            val result = response.getJSONArray("results").getJSONObject(0)
            // A conflict with no server copy is stored as the string null, which resolve reads as
            // "no server version".
            if (result.getString("status") == "conflict") dao.put(entry.copy(conflict = result.optJSONObject("server")?.toString() ?: "null")) else dao.put(decode(result.getJSONObject("record")))
        }
        val response = request("sync/")
        val records = response.getJSONArray("records")
        for (index in 0 until records.length()) {
            val record = decode(records.getJSONObject(index))
            val existing = dao.entry(record.id)
            // A pulled record does not overwrite a local entry whose unsent changes are still
            // pending.
            if (existing?.dirty == true) continue
            dao.put(record)
        }
        syncFiles()
        Reminders.rebuild(context, dao.all())
        // The time is recorded and the stored error cleared only after every step above has
        // finished without throwing.
        prefs.edit().putString("last_sync", LocalDateTime.now().toString()).remove("sync_error").apply()
        }
    }

    suspend fun resolve(entry: Entry, keepLocal: Boolean) = mutex.withLock {
        val server = entry.conflict?.takeIf { it != "null" }?.let { decode(JSONObject(it)) }
        // Keeping the local copy takes the server version as the new base, or 0 when there is
        // none. It is marked dirty with a new mutation id and a cleared conflict, so the next sync
        // sends it again.
        if (keepLocal) dao.put(entry.copy(version = server?.version ?: 0, dirty = true, mutationId = UUID.randomUUID().toString(), conflict = null))
        else if (server != null) dao.put(server) else dao.put(entry.copy(dirty = false, deleted = true, conflict = null))
        Reminders.rebuild(context, dao.all())
    }

    suspend fun attach(id: String, uri: Uri) = withContext(Dispatchers.IO) {
        mutex.withLock {
        val folder = File(context.filesDir, "attachments").apply { mkdirs() }
        val name = context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
            if (it.moveToFirst()) it.getString(0) else null
        } ?: "document"
        val bytes = context.contentResolver.openInputStream(uri)!!.use { it.readBytesLimited(10 * 1024 * 1024) }
        // The limit is 10 × 1024 × 1024 = 10,485,760 bytes.
        require(bytes.size <= 10 * 1024 * 1024) { "حداکثر اندازه فایل ۱۰ مگابایت است" }
        // A random file name keeps two attachments with the same display name from overwriting
        // each other.
        val target = File(folder, UUID.randomUUID().toString())
        target.writeBytes(bytes)
        // No remoteId is set here, which leaves the file for syncFiles to upload.
        dao.putFile(LocalFile(recordId = id, name = name, path = target.absolutePath))
        }
    }

    private suspend fun syncFiles() {
        dao.files().filter { it.remoteId == null }.forEach { file ->
            val owner = dao.entry(file.recordId) ?: return@forEach
            // A file waits until its owner record is on the server and not deleted. It is also
            // skipped if the owner row or the local file is missing.
            if (owner.dirty || owner.deleted) return@forEach
            val source = File(file.path).takeIf(File::exists) ?: return@forEach
            val body = MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("id", file.id)
                .addFormDataPart("file", file.name, source.asRequestBody("application/octet-stream".toMediaType()))
                .build()
            val request = Request.Builder().url("$baseUrl/api/records/${file.recordId}/attachments/")
                .header("Authorization", "Token ${vault.token}").post(body).build()
            client.newCall(request).execute().use { response ->
                check(response.isSuccessful) { "ارسال پیوست ناموفق بود" }
                // The reply is the record's attachment list. first throws if the uploaded id is
                // not in it.
                val uploaded = JSONArray(response.body!!.string()).let { array -> (0 until array.length()).map(array::getJSONObject).first { it.getString("id") == file.id } }
                dao.putFile(file.copy(remoteId = uploaded.getString("id")))
            }
        }
        dao.all().filter { !it.deleted && !it.dirty }.forEach { entry ->
            val payload = request("records/${entry.id}/attachments/").getJSONArray("items")
            for (index in 0 until payload.length()) {
                val remote = payload.getJSONObject(index)
                val remoteId = remote.getString("id")
                // Remote attachments not yet known locally are added with an empty path and their
                // remote id, so they are not uploaded again.
                if (dao.files().none { it.remoteId == remoteId }) dao.putFile(LocalFile(recordId = entry.id, name = remote.getString("name"), path = "", remoteId = remoteId))
            }
        }
    }
}
