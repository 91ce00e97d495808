package ir.talriria.app

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.File
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Sync both ways, conflicts and attachments, from MainActivity against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class SyncTest {
    /**
     * order = 0 runs AppRule before the compose rule launches MainActivity, so the activity starts
     * with talriria.server already set and the test WorkManager in place.
     */
    @get:Rule(order = 0) val app = AppRule()
    @get:Rule(order = 1) val ui = createAndroidComposeRule<MainActivity>()
    private val repo get() = (ui.activity.application as TalririaApp).repo
    /**
     * single() throws unless exactly one local entry has this title, so titles must be unique
     * within a test.
     */
    private fun local(title: String) = runBlocking { repo.dao.all() }.single { it.title == title }
    private fun token(phone: String) = JSONObject(api("auth/login/", "POST", JSONObject().put("phone", phone).put("password", "secret1"))).getString("token")
    private fun sync() { ui.click("همگام‌سازی"); ui.await("همگام‌سازی انجام شد"); ui.click("بستن") }

    /** Another phone on the same account changes a record on the server. */
    private fun changeOnServer(phone: String, id: String, change: (JSONObject) -> Unit) {
        val record = Stub.server.records(phone).single { it.getString("id") == id }
        change(record)
        // A fresh mutation_id keeps Stub.server from treating this as a repeat. A base_version
        // equal to the record's current version makes the write apply instead of coming back as a
        // conflict.
        api("sync/", "POST", JSONObject().put("mutations", JSONArray().put(record.put("mutation_id", "m" + System.nanoTime()).put("base_version", record.getInt("version")))), token(phone))
    }

    private fun answerPicker(action: String, file: File) = ui.answer(action, data = Intent().setData(Uri.fromFile(file)))

    @Test
    fun savesSyncInTheBackgroundAndKeepTheFailureUntilASyncSucceeds() {
        val phone = ui.paidSignUp()
        ui.newLedger()
        ui.newEntry("اجاره")
        assertTrue(local("اجاره").dirty)
        val server = System.getProperty("talriria.server")
        // Points the app at an unreachable address so the background sync fails and sets
        // sync_error. The previous value is put back once the error shows.
        System.setProperty("talriria.server", "https://localhost:1/talriria")
        // Saving the entry must have queued exactly one "sync-now" work. Its constraints are met
        // by hand because the test driver does not release constrained work on its own.
        val work = WorkManager.getInstance(ui.activity).getWorkInfosForUniqueWork("sync-now").get().single()
        WorkManagerTestInitHelper.getTestDriver(ui.activity)!!.setAllConstraintsMet(work.id)
        ui.waitUntil(15000) { repo.prefs.getString("sync_error", null) != null }
        System.setProperty("talriria.server", server)
        ui.click("تنظیمات")
        ui.await(repo.prefs.getString("sync_error", null)!!)
        ui.click("دفتر")
        ui.newEntry("قبض")
        val next = WorkManager.getInstance(ui.activity).getWorkInfosForUniqueWork("sync-now").get().single()
        WorkManagerTestInitHelper.getTestDriver(ui.activity)!!.setAllConstraintsMet(next.id)
        // A successful sync clears sync_error. Two server records then show that the earlier,
        // failed entry was sent as well.
        ui.waitUntil(15000) { repo.prefs.getString("sync_error", null) == null }
        assertEquals(2, Stub.server.records(phone).size)
        assertFalse(local("اجاره").dirty)
    }

    @Test
    fun ledgersRecordsAndDeletionsTravelBothWays() {
        val phone = ui.paidSignUp()
        ui.newLedger("مشترک")
        ui.newEntry("اجاره")
        sync()
        assertTrue(repo.prefs.getString("last_sync", null) != null)
        val space = Stub.server.records(phone).single().getString("workspace_id")
        val other = token(phone)
        api("workspaces/", "POST", JSONObject().put("id", "w2").put("name", "دفتر دوم"), other)
        api("sync/", "POST", JSONObject().put("mutations", JSONArray().put(JSONObject().put("mutation_id", "m1").put("id", "r2").put("workspace_id", space)
            .put("kind", "debt").put("payload", JSONObject().put("title", "قبض برق").put("amount_rial", 5000)).put("base_version", 0).put("deleted", false))), other)
        sync()
        ui.await("قبض برق")
        ui.choose("دفتر مالی فعال", "دفتر دوم")
        ui.choose("دفتر مالی فعال", "مشترک")
        ui.click("اجاره"); ui.click("حذف رکورد"); ui.click("حذف")
        ui.waitUntil(5000) { !ui.has("اجاره") }
        sync()
        assertTrue(Stub.server.records(phone).single { it.getJSONObject("payload").getString("title") == "اجاره" }.getBoolean("deleted"))
    }

    @Test
    fun conflictsOfferThePhonesOrTheServersCopy() {
        val phone = ui.paidSignUp()
        ui.newLedger()
        ui.newEntry("وام"); ui.newEntry("قسط")
        sync()
        listOf("وام", "قسط").forEach { title -> changeOnServer(phone, local(title).id) { it.getJSONObject("payload").put("title", "$title سرور") } }
        listOf("وام", "قسط").forEach { ui.click(it); ui.click("ویرایش"); ui.replace("مبلغ (تومان)", "2000"); ui.save() }
        sync()
        ui.click("وام")
        ui.await("این رکورد روی سرور هم تغییر کرده است.")
        ui.click("پذیرش نسخه سرور")
        ui.await("وام سرور")
        ui.click("بازگشت به فهرست")
        ui.click("قسط"); ui.click("نگه‌داشتن نسخه گوشی")
        ui.waitUntil(5000) { local("قسط").conflict == null }
        sync()
        // The form takes 2000 toman and the server holds rial, so 20000 shows the phone's copy was
        // kept.
        assertEquals(20000, Stub.server.records(phone).single { it.getString("id") == local("قسط").id }.getJSONObject("payload").getInt("amount_rial"))
        assertFalse(runBlocking { repo.dao.all() }.any { it.dirty })
    }

    @Test
    fun attachesUploadsFetchesAndSavesFiles() {
        val phone = ui.paidSignUp()
        ui.newLedger()
        ui.newEntry("بیمه")
        sync()
        val id = local("بیمه").id
        // 10 MiB plus one byte, just over the limit, so this pick must be refused.
        val big = File(ui.activity.cacheDir, "big.pdf").apply { writeBytes(ByteArray(10 * 1024 * 1024 + 1)) }
        ui.click("بیمه"); ui.click("پیوست فایل")
        answerPicker(Intent.ACTION_OPEN_DOCUMENT, big)
        ui.await("حداکثر اندازه فایل ۱۰ مگابایت است"); ui.click("باشه")
        ui.click("پیوست فایل")
        ui.activityRule.scenario.recreate() // the system may recreate the app while the picker is open
        answerPicker(Intent.ACTION_OPEN_DOCUMENT, File(ui.activity.cacheDir, "scan.pdf").apply { writeBytes("%PDF-1.4 scan".toByteArray()) })
        ui.await("پیوست روی گوشی ذخیره شد")
        sync()
        assertTrue(api("records/$id/attachments/", token = token(phone)).contains("document"))
        val remote = "%PDF-1.4 from another phone".toByteArray()
        val body = MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("id", "f2")
            .addFormDataPart("file", "remote.pdf", remote.toRequestBody("application/pdf".toMediaType())).build()
        // Sent by hand because api() only sends JSON and the upload needs a multipart body with
        // fields id and file.
        OkHttpClient().newCall(Request.Builder().url("https://localhost:${Stub.server.port()}/talriria/api/records/$id/attachments/").header("Authorization", "Token ${token(phone)}").post(body).build()).execute().close()
        sync()
        ui.click("بیمه")
        ui.click("ذخیره پیوست: remote.pdf")
        val saved = File(ui.activity.cacheDir, "saved.pdf")
        answerPicker(Intent.ACTION_CREATE_DOCUMENT, saved)
        ui.await("فایل ذخیره شد")
        assertArrayEquals(remote, saved.readBytes())
    }

    @Test
    fun recordsWaitForTheRecordsTheyLinkTo() = runBlocking {
        val phone = ui.paidSignUp()
        ui.newLedger()
        val space = repo.dao.spaces().single().id
        val contact = Entry(workspaceId = space, kind = "contact", payload = JSONObject().put("title", "علی").toString())
        val cheque = Entry(workspaceId = space, kind = "cheque", payload = JSONObject().put("title", "چک").put("amount_rial", 10).put("contact_id", contact.id).toString())
        repo.save(listOf(contact, cheque))
        repo.sync()
        // The cheque links to the contact through contact_id. The first sync sends only the
        // contact, and the cheque stays dirty until a later sync.
        assertEquals(listOf(contact.id), Stub.server.records(phone).map { it.getString("id") })
        assertTrue(repo.dao.entry(cheque.id)!!.dirty)
        repo.sync()
        assertEquals(2, Stub.server.records(phone).size)
        assertFalse(repo.dao.entry(cheque.id)!!.dirty)
    }
}
