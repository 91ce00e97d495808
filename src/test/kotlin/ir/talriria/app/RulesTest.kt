package ir.talriria.app

import androidx.test.core.app.ApplicationProvider
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The money, balance, loan and Jalali rules, and the save checks, that the ledger jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @get:Rule val app = AppRule()

    private fun entry(kind: String, amount: Long, vararg extra: Pair<String, Any>, id: String = kind) =
        Entry(id, "w", kind, JSONObject(mapOf("title" to id, "amount_rial" to amount, "direction" to "outgoing") + extra).toString())

    @Test
    fun moneyIsRialStoredAndTomanShownWithOneDecimal() {
        assertEquals(125L, parseMoney("12.5", false))
        assertEquals(12340L, parseMoney("۱٬۲۳۴", false))
        assertEquals(1234L, parseMoney("1,234", true))
        listOf("12.55" to false, "12.5" to true, "-1" to true, "abc" to false, "900000000000000001" to true)
            .forEach { (text, rial) -> assertThrows(IllegalArgumentException::class.java) { parseMoney(text, rial) } }
        assertEquals("۱,۲۳۴.۵ تومان", money(12345))
        assertEquals("۱۲,۳۴۵ ریال", money(12345, true))
    }

    @Test
    fun loansSpreadTheRoundedTotalOverTheMonths() {
        assertEquals(listOf(34L, 33L, 33L), installmentAmounts(100, 0, 3))
        assertEquals(listOf(30L, 30L, 30L), loanInstallments(100, 10, 3, "0"))
        val plan = loanInstallments(1_000_000, 0, 12, "۱۲")
        assertEquals(1_066_185L, plan.sum())
        assertEquals(setOf(88_849L, 88_848L), plan.toSet())
        listOf({ loanInstallments(100, 100, 3, "0") }, { loanInstallments(100, 0, 0, "0") }, { loanInstallments(100, 0, 3, "101") }, { loanInstallments(100, 0, 3, "x") }, { installmentAmounts(10, 11, 1) })
            .forEach { assertThrows(IllegalArgumentException::class.java) { it() } }
    }

    @Test
    fun balancesCountLivePaymentsAndSkipPlannedParents() {
        val debt = entry("debt", 1000)
        val paid = entry("payment", 700, "linked_id" to "debt", id = "p1")
        val cancelled = entry("payment", 300, "linked_id" to "debt", "status" to "cancelled", id = "p2")
        val over = entry("payment", 500, "linked_id" to "debt", id = "p3")
        assertEquals(300L, balance(debt, listOf(debt, paid, cancelled)))
        assertEquals("pending", effectiveStatus(debt, listOf(debt, paid)))
        assertEquals(0L, balance(debt, listOf(debt, paid, over)))
        assertEquals("paid", effectiveStatus(debt, listOf(debt, paid, over)))
        val child = entry("installment", 500, "parent_id" to "debt", id = "i1")
        assertEquals(listOf(child), obligations(listOf(debt, child, paid, entry("cheque", 5, "status" to "cancelled"))))
        val policy = entry("insurance", 10)
        assertFalse(isRenewed(policy, listOf(policy, entry("insurance", 10, "renewal_of" to "insurance", "status" to "cancelled", id = "r"))))
        assertTrue(isRenewed(policy, listOf(policy, entry("insurance", 10, "renewal_of" to "insurance", id = "r"))))
    }

    @Test
    fun jalaliDatesConvertStepAndClamp() {
        assertEquals(LocalDate.of(2026, 3, 21), Dates.parse("۱۴۰۵/۰۱/۰۱"))
        assertEquals("۱۴۰۵/۰۱/۰۱", Dates.show("2026-03-21"))
        assertEquals("", Dates.show("not a date"))
        assertThrows(Exception::class.java) { Dates.parse("1405/13/01") }
        assertEquals(Dates.parse("1405/07/30"), Dates.addMonths(Dates.parse("1405/06/31"), 1))
        assertEquals(Dates.parse("1405/07/30"), Dates.normalizeJalali(1405, 7, 31))
        assertEquals(Dates.parse("1404/07/30"), chooseJalaliMonth(Dates.parse("1405/06/31"), 1404, 7))
        assertEquals("۱۴۰۵/۰۱", Dates.monthKey("2026-04-01"))
    }

    @Test
    fun saveChecksTitlesPaymentsAndDependents() = runBlocking {
        val repo = ApplicationProvider.getApplicationContext<TalririaApp>().repo
        repo.vault.token = "token"
        repo.prefs.edit().putBoolean("activated", true).apply()
        val debt = entry("debt", 1000)
        repo.save(listOf(debt, entry("payment", 600, "linked_id" to "debt", id = "p1")))
        val refused = mapOf(
            "عنوان لازم است" to listOf(entry("debt", 1, "title" to " ", id = "x")),
            "پرداخت از مانده بیشتر است" to listOf(entry("payment", 500, "linked_id" to "debt", id = "p2")),
            "مبلغ یا جهت با پرداخت‌های ثبت‌شده سازگار نیست" to listOf(entry("debt", 500)),
            "ابتدا رکوردهای وابسته را حذف کنید" to listOf(debt.copy(deleted = true)),
        )
        refused.forEach { (message, entries) -> assertEquals(message, assertThrows(IllegalArgumentException::class.java) { runBlocking { repo.save(entries) } }.message) }
        assertThrows(IllegalArgumentException::class.java) { runBlocking { repo.save(listOf(entry("payment", 100, "linked_id" to "debt", "direction" to "incoming", id = "p3"))) } }
        repo.save(listOf(entry("payment", 400, "linked_id" to "debt", id = "p2")))
        assertEquals(0L, balance(debt, repo.dao.all()))
        assertTrue(repo.dao.all().all { it.dirty })
    }
}
