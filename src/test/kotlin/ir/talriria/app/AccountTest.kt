/*
 * Robolectric UI tests of the account flows, driven through MainActivity: sign-up and password
 * sign-in, the free account's one-record limit and its checkout, refusing sign-out while a
 * conflict is unsynced, and password-checked account deletion. AppRule has order 0, so it wraps
 * the Compose rule and its setup runs before the activity launches. Most UI steps go through
 * helpers on the Compose rule such as signUp, newLedger and await. The tests then read the app's
 * Repository for sign-in and activation state, and use Stub.server and api(...) to inspect or
 * change what the server holds.
 */
package ir.talriria.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextClearance
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    @get:Rule(order = 0) val app = AppRule()
    @get:Rule(order = 1) val ui = createAndroidComposeRule<MainActivity>()
    /**
     * This is a getter, so each read goes through the running activity's application and reaches
     * the TalririaApp instance this test launched.
     */
    private val repo get() = (ui.activity.application as TalririaApp).repo

    /**
     * Typed text is not cleared here, so the retry in the first test clears the password field
     * before it types again.
     */
    private fun signIn(phone: String, password: String) {
        type("شماره موبایل", phone); type("رمز عبور", password); click("ورود")
    }
    private fun type(label: String, text: String) = ui.type(label, text)
    private fun click(text: String) = ui.click(text)

    @Test
    fun signUpSignOutAndSignInWithPassword() {
        val phone = ui.signUp()
        click("تنظیمات")
        click("خروج از حساب")
        ui.await("ورود به حساب")
        assertFalse(repo.signedIn)
        // A wrong password must bring up the error dialog and leave the user signed out.
        signIn(phone, "wrong-password")
        ui.await("شماره یا رمز نادرست است")
        click("باشه")
        assertFalse(repo.signedIn)
        ui.onNodeWithText("رمز عبور").performTextClearance()
        type("رمز عبور", "secret1")
        click("ورود")
        ui.await("دفتر جدید")
        // A successful sign-in keeps the phone number in prefs.
        assertEquals(phone, repo.prefs.getString("phone", ""))
    }

    @Test
    fun freeAccountHoldsOneRecordThenOffersCheckout() {
        val phone = ui.signUp()
        ui.newLedger()
        ui.newEntry("اجاره")
        ui.await("اجاره")
        ui.newEntry("قسط خودرو", saved = false)
        ui.await("حساب رایگان", substring = true)
        // The second save is refused, so the server keeps only the first record.
        assertEquals(1, Stub.server.records(phone).size)
        click("خرید نسخهٔ کامل")
        val started = mutableListOf<android.content.Intent>()
        // Moves every activity started so far into started and polls for up to 15 s until a VIEW
        // intent shows up. The checkout is opened as that intent, on a URL under repo.baseUrl +
        // "/checkout/".
        ui.waitUntil(15000) { generateSequence { shadowOf(ui.activity).nextStartedActivity }.toCollection(started); started.any { it.action == android.content.Intent.ACTION_VIEW } }
        assertTrue(started.single { it.action == android.content.Intent.ACTION_VIEW }.dataString!!.startsWith(repo.baseUrl + "/checkout/"))
        click("انصراف")
        click("تنظیمات")
        click("بررسی خرید")
        ui.await("هنوز خرید تأییدشده‌ای برای این حساب ثبت نشده است")
        assertFalse(repo.activated)
        // The app shows activation only after another purchase check reads the new server flag.
        Stub.server.setActivated(phone, true)
        click("بررسی خرید")
        ui.await("نسخهٔ کامل فعال شد")
        assertTrue(repo.activated)
    }

    @Test
    fun signOutIsRefusedWhileAConflictIsUnsynced() {
        val phone = ui.signUp()
        // Activates the account on the server, and the app confirms it before the ledger is used.
        Stub.server.setActivated(phone, true)
        click("تنظیمات"); click("بررسی خرید"); ui.await("نسخهٔ کامل فعال شد")
        click("دفتر")
        ui.newLedger()
        ui.newEntry("وام")
        ui.await("وام")
        click("همگام‌سازی"); ui.await("همگام‌سازی انجام شد")
        // Another phone changes the record on the server.
        val token = JSONObject(api("auth/login/", "POST", JSONObject().put("phone", phone).put("password", "secret1"))).getString("token")
        val record = Stub.server.records(phone).single()
        // Sends an edit of the same record based on its current version, so the server's copy
        // moves one version ahead of the app's.
        api("sync/", "POST", JSONObject().put("mutations", org.json.JSONArray().put(JSONObject().put("mutation_id", "m2").put("id", record.getString("id"))
            .put("workspace_id", record.getString("workspace_id")).put("kind", "debt").put("payload", record.getJSONObject("payload").put("title", "وام بانک"))
            .put("base_version", record.getInt("version")).put("deleted", false))), token)
        // Saves a local edit on top of the old version, which leaves a change the server has
        // overtaken. Sign-out must then be refused and the user must stay signed in.
        click("وام"); click("ویرایش"); ui.save()
        click("تنظیمات"); click("خروج از حساب")
        ui.await("ابتدا تعارض‌ها را حل کنید")
        assertTrue(repo.signedIn)
    }

    @Test
    fun deleteAccountNeedsThePassword() {
        val phone = ui.signUp()
        click("تنظیمات")
        type("رمز برای حذف دائمی حساب", "wrong-password")
        // Deletion needs the password and the confirmation checkbox. With a wrong password, an
        // error dialog appears and the session is kept.
        click("حذف دائمی همه اطلاعات حساب را تأیید می‌کنم")
        click("حذف دائمی حساب")
        ui.await("باشه")
        click("باشه")
        assertTrue(repo.signedIn)
        ui.onNodeWithText("رمز برای حذف دائمی حساب").performTextClearance()
        type("رمز برای حذف دائمی حساب", "secret1")
        click("حذف دائمی حساب")
        ui.await("ورود به حساب")
        assertFalse(repo.signedIn)
        // After deletion the same credentials no longer log in: the response carries a detail
        // field instead of a token.
        assertTrue(api("auth/login/", "POST", JSONObject().put("phone", phone).put("password", "secret1")).contains("detail"))
    }
}
