package ir.talriria.app

import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import ir.talriria.stubs.LedgerServer

/** The server stand-in for this sandbox, with the app pointed at it. */
object Stub {
    val server: LedgerServer by lazy { LedgerServer.start(0, System.getProperty("stub.keystore"), "changeit") }
    private var next = 0
    fun point() = System.setProperty("talriria.server", "https://localhost:${server.port()}/talriria")
    fun phone() = "0912%07d".format(++next + (System.nanoTime() % 1000000).toInt())
}

typealias Ui = AndroidComposeTestRule<*, MainActivity>

fun Ui.has(text: String, substring: Boolean = false) = onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
fun Ui.await(text: String, substring: Boolean = false) = waitUntil(15000) { has(text, substring) }
fun Ui.click(text: String) = onNodeWithText(text).performClick()
fun Ui.type(label: String, text: String) = onNodeWithText(label).performTextInput(text)

/** Signs up through the sign-in screen with the code the stand-in issued; ends on the main screen. */
fun Ui.signUp(phone: String = Stub.phone(), password: String = "secret1"): String {
    Stub.point()
    click("ثبت‌نام")
    type("شماره موبایل", phone)
    type("رمز عبور", password)
    click("ارسال کد")
    waitUntil(15000) { Stub.server.lastCode(phone) != null }
    type("کد تأیید", Stub.server.lastCode(phone))
    click("ورود")
    await("دفتر جدید")
    return phone
}
