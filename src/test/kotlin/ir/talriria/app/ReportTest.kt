package ir.talriria.app

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import java.io.File
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ReportTest {
    @get:Rule(order = 0) val app = AppRule()
    @get:Rule(order = 1) val ui = createAndroidComposeRule<MainActivity>()
    private val repo get() = (ui.activity.application as TalririaApp).repo
    private val today = LocalDate.now()
    private val now = today.toString()

    /** A paid account with the named ledgers (the first one current); returns their ids. */
    private fun paidLedgers(vararg names: String): List<String> {
        val phone = ui.signUp(); Stub.server.setActivated(phone, true)
        ui.click("تنظیمات"); ui.click("بررسی خرید"); ui.await("نسخهٔ کامل فعال شد"); ui.click("دفتر")
        names.forEachIndexed { i, name -> runBlocking { repo.addSpace(name) }; if (i == 0) ui.await(name) }
        return runBlocking { repo.dao.spaces() }.let { spaces -> names.map { n -> spaces.single { it.name == n }.id } }
    }
    private fun save(vararg entries: Entry) = runBlocking { repo.save(entries.toList()) }
    private fun tap(description: String) = ui.onAllNodesWithContentDescription(description)[0].performScrollTo().performClick()

    /** Answers the create-document picker with a new file; returns what the app wrote to it. */
    private fun picked(): ByteArray {
        val file = File.createTempFile("export", null)
        val uri = Uri.fromFile(file)
        ui.answer(Intent.ACTION_CREATE_DOCUMENT, data = Intent().setData(uri))
        ui.await("فایل ذخیره شد"); ui.click("بستن")
        return file.readBytes()
    }

    @Test
    fun reportFiltersByDateAndStatusThenWritesTheCsv() {
        val (ws) = paidLedgers("خانه")
        val rent = ledgerRow("debt", "اجاره", 1_000_000, now, ws = ws)
        save(rent, ledgerRow("payment", "پرداخت اجاره", 400_000, now, linked = rent.id, ws = ws),
            ledgerRow("debt", "وام قدیمی", 700_000, today.minusMonths(2).toString(), ws = ws), ledgerRow("cheque", "چک برگشتی", 300_000, now, status = "bounced", ws = ws))
        ui.click("گزارش"); ui.await("وام قدیمی")
        tap("انتخاب تاریخ: از تاریخ شمسی (اختیاری)"); ui.click("تایید")
        tap("انتخاب: وضعیت"); ui.click("در انتظار")
        ui.waitUntil(15000) { !ui.has("وام قدیمی") && !ui.has("چک برگشتی") }
        assertTrue(ui.has("اجاره") && ui.has("پرداخت اجاره") && ui.has(money(600_000)) && ui.has(money(400_000)))
        tap("خروجی CSV")
        val rows = String(picked()).lines()
        assertEquals(3, rows.size)
        assertTrue(rows[1].startsWith("اجاره,بدهی و طلب,") && rows[1].endsWith(",${Dates.show(now)},در انتظار,\"${money(600_000)}\""))
        ui.click("اجاره"); ui.await("ویرایش")
    }

    @Test
    fun exportsTheListAsPdfAndXlsxAndAllLedgersAsXlsx() {
        val (home, shop) = paidLedgers("خانه", "مغازه")
        save(ledgerRow("debt", "اجاره", 1_000_000, now, ws = home), ledgerRow("debt", "قبض برق", 90_000, now, ws = home), ledgerRow("debt", "اجاره مغازه", 5_000_000, now, ws = shop))
        ui.await("قبض برق")
        ui.click("PDF")
        val pages = pdfPages(picked())
        assertTrue(pages.size == 1 && pages[0].any { it < 100 })
        ui.type("جستجو", "اجاره")
        ui.waitUntil(15000) { !ui.has("قبض برق") }
        ui.click("اکسل")
        assertEquals(listOf("عنوان", "اجاره"), xlsxCells(picked()).map { it[0] })
        ui.click("تنظیمات"); ui.click("خروجی اکسل همه دفترها")
        assertEquals(setOf("عنوان", "اجاره", "قبض برق", "اجاره مغازه"), xlsxCells(picked()).map { it[0] }.toSet())
    }

    @Test
    fun calendarStepsMonthsAndListsADaysDues() {
        val (ws) = paidLedgers("خانه")
        val next = Dates.addMonths(today, 1)
        save(ledgerRow("debt", "اجاره", 1_000_000, now, ws = ws), ledgerRow("cheque", "چک مغازه", 2_000_000, next.toString(), ws = ws))
        fun month(date: LocalDate) = Dates.show(date.toString()).latin().split('/').let { "${PersianMonths[it[1].toInt() - 1]} ${it[0].persian()}" }
        ui.click("اجاره"); ui.await("ویرایش")
        ui.click("تقویم ماه ‹")
        ui.await(month(today))
        assertTrue(ui.has(Dates.show(now).substringAfterLast('/') + "•") && ui.has("سررسیدهای ${Dates.show(now)}"))
        ui.click("ماه بعد"); ui.await(month(next))
        tap("روز " + Dates.show(next.toString()))
        ui.await("سررسیدهای ${Dates.show(next.toString())}"); ui.await("چک مغازه")
        ui.click("ماه قبل"); ui.click("ماه قبل")
        ui.await(month(Dates.addMonths(today, -1)))
        ui.click("تنظیمات"); ui.click("نوع تقویم"); ui.await(month(today))
    }
}
