package ir.talriria.app

import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import ir.talriria.stubs.LedgerServer
import android.app.Activity
import android.content.Intent
import org.robolectric.Shadows.shadowOf
import org.junit.rules.ExternalResource
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** The server stand-in for this sandbox, with the app pointed at it. */
object Stub {
    /**
     * Started once per JVM on first use. Port 0 lets the system pick a free port.
     */
    val server: LedgerServer by lazy { LedgerServer.start(0, System.getProperty("stub.keystore"), "changeit") }
    private var next = 0
    fun point() = System.setProperty("talriria.server", "https://localhost:${server.port()}/talriria")
    /**
     * Gives "0912" plus seven digits: a counter plus the nanoTime remainder below 1,000,000. For
     * example, next = 1 and a remainder of 345678 give 09120345679, so numbers differ between
     * tests and runs.
     */
    fun phone() = "0912%07d".format(++next + (System.nanoTime() % 1000000).toInt())
}

/** Points the app at the stand-in before the activity starts, and runs WorkManager's work synchronously. */
class AppRule : ExternalResource() {
    override fun before() {
        Stub.point()
        // With SynchronousExecutor, work that the test driver releases runs to completion on the
        // calling thread.
        WorkManagerTestInitHelper.initializeTestWorkManager(ApplicationProvider.getApplicationContext(), Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    }
}

typealias Ui = AndroidComposeTestRule<*, MainActivity>

fun Ui.has(text: String, substring: Boolean = false) = onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
/**
 * On timeout, prints the whole semantics tree before rethrowing, so the failure shows what was on
 * screen.
 */
fun Ui.await(text: String, substring: Boolean = false) = try { waitUntil(15000) { has(text, substring) } } catch (e: Throwable) { println("TREE " + onAllNodes(androidx.compose.ui.test.isRoot()).printToString(Int.MAX_VALUE)); throw e }
/**
 * performScrollTo fails for nodes outside a scrollable container. runCatching ignores that so such
 * nodes can still be clicked.
 */
fun Ui.click(text: String) = try { onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick() } catch (e: AssertionError) { println("TREE " + onAllNodes(androidx.compose.ui.test.isRoot()).printToString(Int.MAX_VALUE)); throw e }
fun Ui.type(label: String, text: String) = onNodeWithText(label).apply { runCatching { performScrollTo() } }.performTextInput(text)

/** Answers the activity the app started whose action contains [action], as a picker or the device check would. */
fun Ui.answer(action: String, code: Int = Activity.RESULT_OK, data: Intent? = null) {
    val shadow = shadowOf(activity)
    var intent: Intent? = null
    // Drains started activities until one matches. Non-matching ones are discarded and cannot be
    // answered later.
    waitUntil(15000) { intent = generateSequence { shadow.nextStartedActivity }.firstOrNull { it.action.orEmpty().contains(action) }; intent != null }
    shadow.receiveResult(intent, code, data)
    waitForIdle()
}

/** Calls the stand-in as another phone would. */
fun api(path: String, method: String = "GET", body: JSONObject? = null, token: String = ""): String {
    val request = Request.Builder().url("https://localhost:${Stub.server.port()}/talriria/api/$path")
        .method(method, body?.toString()?.toRequestBody("application/json".toMediaType()))
    if (token.isNotBlank()) request.header("Authorization", "Token $token")
    return OkHttpClient().newCall(request.build()).execute().use { it.body!!.string() }
}

fun Ui.replace(label: String, text: String) = onNodeWithText(label).performScrollTo().performTextReplacement(text)

/** Picks an option of a Choices dropdown. */
fun Ui.choose(label: String, option: String) {
    onAllNodesWithContentDescription("انتخاب: $label")[0].performScrollTo().performClick()
    // Matching only inside a popup keeps the click off the dropdown's own field, which may show
    // the same text.
    val item = hasText(option, substring = true) and hasAnyAncestor(isPopup())
    waitUntil(5000) { onAllNodes(item).fetchSemanticsNodes().isNotEmpty() }
    onNode(item).performClick()
}

/** Signs up and has the stand-in mark the account paid, as only a test may; ends on the list. */
fun Ui.paidSignUp(): String {
    val phone = signUp()
    Stub.server.setActivated(phone, true)
    click("تنظیمات"); click("بررسی خرید"); await("نسخهٔ کامل فعال شد"); click("دفتر")
    return phone
}

fun Ui.newLedger(name: String = "دفتر خانه") {
    click("دفتر جدید")
    type("نام دفتر", name)
    click("ساخت دفتر")
    val repo = (activity.application as TalririaApp).repo
    // Waits for both the ledger in the database and the add-entry button on screen, so the caller
    // can add entries at once.
    waitUntil(15000) { kotlinx.coroutines.runBlocking { repo.dao.spaces() }.any { it.name == name } && onAllNodesWithContentDescription("ثبت سررسید").fetchSemanticsNodes().isNotEmpty() }
}

/** Opens the editor from the main list, fills title and amount (toman), saves. */
fun Ui.newEntry(title: String, amount: String = "1000", saved: Boolean = true, fill: Ui.() -> Unit = {}) {
    onNodeWithContentDescription("ثبت سررسید").performClick()
    type("عنوان سررسید", title)
    if (amount.isNotEmpty()) type("مبلغ (تومان)", amount)
    fill()
    save(saved)
}

fun Ui.save(saved: Boolean = true) {
    click("ذخیره")
    // With saved = false this returns right after the click, without waiting for the editor to
    // close.
    if (saved) waitUntil(15000) { !has("ذخیره") }
}

/** Signs up through the sign-in screen with the code the stand-in issued; ends on the main screen. */
fun Ui.signUp(phone: String = Stub.phone(), password: String = "secret1"): String {
    click("ثبت‌نام")
    type("شماره موبایل", phone)
    type("رمز عبور", password)
    click("ارسال کد")
    await("کد تأیید ارسال شد") // the message bar is up before the next taps, so it can't take them
    type("کد تأیید", Stub.server.lastCode(phone))
    click("ورود")
    await("دفتر جدید")
    return phone
}
