/*
 * Compose tests of the report screen and of the CSV, XLSX and PDF exports, fed entries built by
 * ledgerRow. report renders ReportContent with shared state for the date range and the status
 * filter. A test changes from, to or status, then reads the updated texts. pdfPages and xlsxCells
 * turn export bytes back into pixels and cell texts. pdfPages runs the external pdftoppm tool and
 * fails if it exits non-zero.
 */
package ir.talriria.app

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts.CreateDocument
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsProperties.Text
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createComposeRule
import java.io.File
import java.nio.file.Files
import java.util.zip.ZipInputStream
import javax.xml.parsers.DocumentBuilderFactory
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Payments carry their date as paid_date and other kinds as due_date. linked ties a payment to the
 * entry it pays toward.
 */
fun ledgerRow(kind: String, title: String, rial: Long, date: String, dir: String = "outgoing", status: String = "pending", linked: String = "", ws: String = "w") =
    Entry(workspaceId = ws, kind = kind, payload = JSONObject().put("title", title).put("amount_rial", rial).put(if (kind == "payment") "paid_date" else "due_date", date)
        .put("direction", dir).put("status", status).put("linked_id", linked).toString())

/** The pages pdftoppm renders of a PDF, as gray pixels (0 black .. 255 white). */
fun pdfPages(pdf: ByteArray): List<List<Int>> {
    // Each call renders into a fresh temporary directory.
    val dir = Files.createTempDirectory("pdf").toFile()
    File(dir, "in.pdf").writeBytes(pdf)
    assertEquals(0, ProcessBuilder("pdftoppm", "-gray", "-r", "40", "in.pdf", "p").directory(dir).inheritIO().start().waitFor())
    return dir.listFiles { f -> f.name.endsWith(".pgm") }!!.sorted().map { f ->
        val bytes = f.readBytes()
        val (w, h) = String(bytes, 0, 20).split(Regex("\\s+")).drop(1).take(2).map { it.toInt() }   // "P5\nW H\n255\n" then the pixels
        // The pixels are the file's last w*h bytes, so the header's length does not matter.
        // Masking with 0xff turns signed bytes into 0..255.
        bytes.takeLast(w * h).map { it.toInt() and 0xff }
    }
}

/** A workbook's rows of cell texts; all five parts must be well-formed XML. */
fun xlsxCells(xlsx: ByteArray): List<List<String>> {
    // Each zip entry is parsed while the stream sits on it, so a malformed part throws and fails
    // the test.
    val parts = ZipInputStream(xlsx.inputStream()).use { zip -> generateSequence { zip.nextEntry }.associate { it.name to DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(zip.readBytes().inputStream()) } }
    assertEquals(5, parts.size)
    val rows = parts.getValue("xl/worksheets/sheet1.xml").getElementsByTagName("row")
    // A row's child nodes are its cells, and textContent gives each cell's text whatever markup
    // wraps it.
    return (0 until rows.length).map { r -> rows.item(r).childNodes.let { c -> (0 until c.length).map { c.item(it).textContent } } }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ReportRulesTest {
    @get:Rule val ui = createComposeRule()
    /**
     * Shared with the rendered report; changing a value here re-renders it.
     */
    private val from = mutableStateOf(""); private val to = mutableStateOf(""); private val status = mutableStateOf("")

    private fun report(live: List<Entry>) = ui.setContent {
        val save = rememberLauncherForActivityResult(CreateDocument("*/*")) {}
        Column(Modifier.verticalScroll(rememberScrollState())) { ReportContent(from, to, mapOf("" to "همه"), mutableStateOf(""), status, live, mutableStateOf(true), {}, save, mutableStateOf(null), mutableStateOf(null)) }
    }
    /**
     * Waits for idle, then collects every Text semantics value in tree order.
     */
    private fun texts() = ui.waitForIdle().let { ui.onAllNodes(SemanticsMatcher.keyIsDefined(Text)).fetchSemanticsNodes().flatMap { it.config[Text].map { t -> t.text } } }
    /**
     * A metric's value is the text right after its label, formatted by money with its second
     * argument true.
     */
    private fun metric(label: String, rial: Long) = texts().let { assertEquals(label, money(rial, true), it[it.indexOf(label) + 1]) }

    @Test
    fun dateRangeIsInclusiveOpenWhenBlankAndRefusedWhenReversed() {
        val days = listOf("2025-03-20", "2025-03-21", "2025-04-20", "2025-04-21")   // 1403/12/30, 1404/01/01, 1404/01/31, 1404/02/01
        report(days.map { ledgerRow("debt", it, 1000, it) })
        // Persian or Latin digits and unpadded months are accepted. The range 1404/01/01 to
        // 1404/01/31 keeps the middle two days, both ends included.
        from.value = "۱۴۰۴/۰۱/۰۱"; to.value = "1404/1/31"
        assertEquals(days.subList(1, 3), texts().filter { it in days })
        // A blank end leaves the range open, so the last day joins.
        to.value = ""
        assertEquals(days.drop(1), texts().filter { it in days })
        // An end before the start shows the invalid-range message and no rows.
        to.value = "1403/12/29"
        assertTrue("بازه تاریخ معتبر نیست" in texts() && texts().none { it in days })
    }

    @Test
    fun totalsAndStatusGoByBalancesOverAllEntries() {
        val rent = ledgerRow("debt", "اجاره", 1000, "2025-05-01")
        val loan = ledgerRow("debt", "وام", 5000, "2025-05-10")
        val claim = ledgerRow("cheque", "چک علی", 800, "2025-05-12", dir = "incoming")
        report(listOf(rent, loan, claim, ledgerRow("payment", "پرداخت اجاره", 1000, "2025-05-02", linked = rent.id), ledgerRow("payment", "قسط وام", 2000, "2025-03-01", linked = loan.id),
            ledgerRow("payment", "باطل", 700, "2025-05-03", status = "cancelled", linked = loan.id), ledgerRow("payment", "وصول چک", 300, "2025-05-20", dir = "incoming", linked = claim.id)))
        // Paid is 1000 + 2000 = 3000; the cancelled 700 is left out. The debt balance is 0 for
        // rent plus 5000 − 2000 = 3000 for the loan. The claim balance is 800 − 300 = 500.
        metric("پرداخت‌شده", 3000); metric("دریافت‌شده", 300); metric("مانده بدهی", 3000); metric("مانده طلب", 500)
        // Monthly lines group payments by Jalali month: 2025-03-01 falls in 1403/12, and the May
        // payments fall in 1404/02.
        assertEquals(listOf("۱۴۰۳/۱۲ • پرداخت ۲,۰۰۰ ریال • دریافت ۰ ریال", "۱۴۰۴/۰۲ • پرداخت ۱,۰۰۰ ریال • دریافت ۳۰۰ ریال"), texts().filter { " • پرداخت " in it })
        // Payments outside the range still lower the balances inside it.
        from.value = "1404/02/20"; to.value = "1404/02/22"
        // No payment falls on 1404/02/20 to 22, so paid is 0.
        metric("پرداخت‌شده", 0); metric("مانده بدهی", 3000); metric("مانده طلب", 500)
        // The paid filter keeps only rent, whose balance is zero, so the debt balance shown drops
        // to 0.
        from.value = ""; to.value = ""; status.value = "paid"
        assertEquals(listOf("اجاره"), texts().filter { it in listOf("اجاره", "وام", "چک علی", "پرداخت اجاره") })
        metric("مانده بدهی", 0)
    }

    @Test
    fun exportsHoldTitleKindAmountJalaliDateStatusAndBalance() {
        // A title holding a comma and quotes must be quoted in CSV, with its inner quotes doubled.
        val rent = ledgerRow("debt", "اجاره، \"تیر\", طبقه ۲", 950, "2025-03-21")
        val paid = ledgerRow("debt", "قبض", 400, "2025-06-21", dir = "incoming")
        val live = listOf(rent, paid, ledgerRow("payment", "پرداخت", 150, "2025-03-22", linked = rent.id), ledgerRow("payment", "وصول", 400, "2025-06-22", dir = "incoming", linked = paid.id))
        val head = "عنوان,نوع,مبلغ,تاریخ,وضعیت,مانده"
        // With false, amounts show in toman: 950 rial as ۹۵, and the balance 950 − 150 = 800 rial
        // as ۸۰. The second debt is fully paid, so it is settled with 0.
        assertEquals("$head\n\"اجاره، \"\"تیر\"\", طبقه ۲\",بدهی و طلب,۹۵ تومان,۱۴۰۴/۰۱/۰۱,در انتظار,۸۰ تومان\nقبض,بدهی و طلب,۴۰ تومان,۱۴۰۴/۰۳/۳۱,تسویه‌شده,۰ تومان", csv(listOf(rent, paid), live, false))
        // With true, the XLSX keeps rial: 950 and 800.
        assertEquals(listOf(head.split(","), listOf(rent.title, "بدهی و طلب", "۹۵۰ ریال", "۱۴۰۴/۰۱/۰۱", "در انتظار", "۸۰۰ ریال")), xlsxCells(Exports.xlsx(listOf(rent), live, true)))
        // 60 rows: two A4 pages of dark text on white.
        val pages = pdfPages(Exports.pdf(List(30) { rent } + List(30) { paid }, live, false))
        assertEquals(2, pages.size)
        // Each page needs some dark pixels and more than half near-white ones.
        pages.forEach { assertTrue(it.any { p -> p < 100 } && it.count { p -> p > 250 } > it.size / 2) }
    }
}
