/*
 * Robolectric UI tests of ledgers and entries. Each test is driven from MainActivity through
 * helpers on the Compose rule, then checked against the rows the Repository's dao holds, or
 * against what the screen shows. The tests cover switching the current ledger, saving every entry
 * kind with its extra fields, form validation, the loan installment calculator, list order, search
 * and filters, deletes guarded by dependents, the settlement prefill, insurance renewal and the
 * Jalali date picker. Most tests start from paidSignUp and a fresh ledger.
 */
package ir.talriria.app

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Ledgers and entries, each job from MainActivity against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class LedgerTest {
    @get:Rule(order = 0) val app = AppRule()
    @get:Rule(order = 1) val ui = createAndroidComposeRule<MainActivity>()
    private val repo get() = (ui.activity.application as TalririaApp).repo
    /**
     * Reads every stored row straight from the dao, blocking the test thread. The delete test
     * relies on soft-deleted rows being among them.
     */
    private fun entries() = runBlocking { repo.dao.all() }
    /**
     * single fails the test if no entry, or more than one, has the title.
     */
    private fun entry(title: String) = entries().single { it.title == title }
    private fun details() = ui.click("اطلاعات تکمیلی و وضعیت")
    /**
     * Opens the named field's date picker, clicks each step by its content description (a year
     * step, or a day such as "روز <date>") and confirms.
     */
    private fun pickDate(field: String, vararg steps: String) {
        ui.onNodeWithContentDescription("انتخاب تاریخ: $field").performScrollTo().performClick()
        steps.forEach { ui.onNodeWithContentDescription(it).performScrollTo().performClick() }
        ui.click("تایید")
    }

    @Test
    fun createsLedgersAndSwitchesTheCurrentOne() {
        ui.signUp()
        ui.newLedger("خانه")
        ui.newLedger("کار")
        // Choosing the second ledger makes it current, so the next entry is saved under that
        // ledger's workspace id.
        ui.choose("دفتر مالی فعال", "کار")
        ui.newEntry("حقوق")
        ui.await("حقوق")
        val spaces = runBlocking { repo.dao.spaces() }
        assertEquals("کار", spaces.single { it.id == entry("حقوق").workspaceId }.name)
        ui.choose("دفتر مالی فعال", "خانه")
        // Switching back hides the entry, because the list shows only the current ledger.
        ui.waitUntil(5000) { !ui.has("حقوق") }
    }

    @Test
    fun recordsEveryKind() {
        ui.paidSignUp()
        ui.newLedger()
        ui.newEntry("طلب از علی") { click("طلب (دریافتنی)") }
        // The phone number is typed in Persian digits and stored in Latin ones: ۰۹۱۲۰۰۰۰۰۰۰
        // becomes 09120000000.
        ui.newEntry("علی") { choose("نوع سررسید", "طرف‌حساب"); details(); type("شماره تماس", "۰۹۱۲۰۰۰۰۰۰۰") }
        ui.newEntry("چک ملت") { choose("نوع سررسید", "چک"); details(); type("بانک", "ملت"); type("شماره چک", "42"); type("شناسه صیادی (اختیاری، ۱۶ رقم)", "1234567890123456") }
        ui.newEntry("قسط یخچال") { choose("نوع سررسید", "قسط") }
        ui.newEntry("بیمه بدنه") { choose("نوع سررسید", "بیمه"); pickDate("پایان اعتبار شمسی", "سال بعد") }
        // A payment of 400 toman tied to the cheque through linked_id. Amounts are stored in rial,
        // ten to the toman, so 400 becomes 4000.
        ui.newEntry("پرداخت چک", "400") { choose("نوع سررسید", "دریافت و پرداخت"); details(); choose("بابت", "چک ملت") }
        assertEquals("incoming", entry("طلب از علی").direction)
        assertEquals("09120000000", entry("علی").json().getString("phone"))
        assertEquals("ملت", entry("چک ملت").json().getString("bank"))
        assertEquals("installment", entry("قسط یخچال").kind)
        // Only the year is compared: one "next year" step moves the end date into next year.
        assertEquals(LocalDate.now().plusYears(1).year, LocalDate.parse(entry("بیمه بدنه").due).year)
        assertEquals(entry("چک ملت").id, entry("پرداخت چک").json().getString("linked_id"))
        assertEquals(4000L, entry("پرداخت چک").amount)
        ui.await("۶۰۰ تومان", substring = true)
    }

    @Test
    fun editorShowsItsChecks() {
        ui.paidSignUp()
        ui.newLedger()
        ui.newEntry("", saved = false)
        ui.await("عنوان لازم است")
        ui.type("عنوان سررسید", "چک")
        // The orientation change must keep what has been typed into the form.
        RuntimeEnvironment.setQualifiers("+land") // the phone turns; the form stays
        ui.replace("مبلغ (تومان)", "دو هزار")
        ui.save(false)
        ui.await("مبلغ معتبر وارد کنید")
        ui.replace("مبلغ (تومان)", "2000")
        // The 16-digit id field refuses 123.
        ui.choose("نوع سررسید", "چک"); details(); ui.type("شناسه صیادی (اختیاری، ۱۶ رقم)", "123")
        ui.save(false)
        ui.await("شناسه صیادی باید ۱۶ رقم باشد")
        // Moving the start date a year ahead puts it after the end, which is refused.
        ui.choose("نوع سررسید", "بیمه"); pickDate("شروع اعتبار شمسی", "سال بعد")
        ui.save(false)
        ui.await("شروع اعتبار باید قبل از پایان باشد")
        // None of the refused saves may have written a row.
        assertTrue(entries().isEmpty())
    }

    @Test
    fun loanPlanSavesParentInstallmentsAndPrepayment() {
        ui.paidSignUp()
        ui.newLedger()
        // Loan of 100000 toman over 12 months at 12% a year, with a 10000 toman down payment.
        ui.newEntry("وام خودرو", "100000", saved = false) {
            click("محاسبه اقساط (اختیاری)"); click("محاسبه خودکار اقساط")
            replace("تعداد ماه", "12"); replace("درصد سود سالانه", "12"); replace("پیش\u200cپرداخت", "10000")
            click("ساخت جدول اقساط")
            await("قسط ۱۲")
            // Changing the first installment to 9000 makes the table disagree with the computed
            // total, so the save is refused until the table is built again.
            onAllNodesWithText("مبلغ")[0].performScrollTo().performTextReplacement("9000")
        }
        ui.await("جمع اقساط با مجموع بازپرداخت محاسبه\u200cشده برابر نیست")
        ui.click("ساخت جدول اقساط")
        ui.save()
        val parent = entry("وام خودرو")
        // Installments point to the loan through parent_id in their payload.
        val installments = entries().filter { it.json().optString("parent_id") == parent.id }
        // The twelve installments sum to 959567 rial: 11 × 79964 + 79963. The parent holds that
        // sum plus the 100000 rial down payment.
        assertEquals(listOf(79964L, 79963L), installments.map { it.amount }.distinct().sortedDescending())
        assertEquals(12, installments.size)
        assertEquals(959567L + 100000, parent.amount)
        // The down payment is saved as its own payment linked to the loan: 10000 toman, stored as
        // 100000 rial.
        assertEquals(100000L, entries().single { it.kind == "payment" && it.json().optString("linked_id") == parent.id }.amount)
        // The first installment falls due today and the last eleven months later.
        assertEquals(Dates.addMonths(LocalDate.now(), 11).toString(), installments.maxOf { it.due })
    }

    @Test
    fun browsesSearchesFiltersAndOpensRelatedEntries() {
        ui.paidSignUp()
        ui.newLedger()
        ui.newEntry("چک ملت") { choose("نوع سررسید", "چک") }
        ui.newEntry("علی") { choose("نوع سررسید", "طرف‌حساب") }
        ui.newEntry("بدهی به علی") { details(); choose("طرف\u200cحساب", "علی") }
        // Vertical position of a title's node, used to check the list order.
        val top = { title: String -> ui.onNodeWithText(title).fetchSemanticsNode().positionInRoot.y }
        // Expected order from top to bottom: the contact, the debt tied to it, then the cheque.
        assertTrue(top("علی") < top("بدهی به علی") && top("بدهی به علی") < top("چک ملت"))
        ui.type("جستجو", "چک")
        ui.waitUntil(5000) { !ui.has("بدهی به علی") }
        ui.replace("جستجو", "")
        // The contact filter hides entries not tied to that contact.
        ui.choose("طرف‌حساب", "علی")
        ui.waitUntil(5000) { !ui.has("چک ملت") }
        ui.click("بدهی به علی")
        ui.await("مانده")
        // The debt's detail view links to its contact, whose page lists the related debts. Going
        // back returns to the list with its search field.
        ui.click("طرف‌حساب: علی")
        ui.await("بدهی و طلب: بدهی به علی")
        ui.click("بازگشت به فهرست")
        ui.await("جستجو")
        ui.choose("نوع", "چک")
        ui.waitUntil(5000) { !ui.has("بدهی به علی") }
        // Another ledger's list is not filtered by this ledger's contact.
        ui.newLedger("دوم"); ui.choose("دفتر مالی فعال", "دوم"); ui.newEntry("قبض")
        // The contact filter is set while the first ledger is current. The second ledger's entry
        // must still show after switching to it.
        ui.choose("دفتر مالی فعال", "دفتر خانه"); ui.choose("طرف‌حساب", "علی")
        ui.choose("دفتر مالی فعال", "دوم"); ui.await("قبض")
    }

    @Test
    fun editsAndDeletesOnlyWhatNothingDependsOn() {
        ui.paidSignUp()
        ui.newLedger()
        ui.newEntry("اجاره")
        // Renames the entry, then records a 400 toman settlement against it from its detail
        // screen.
        ui.click("اجاره"); ui.click("ویرایش"); ui.replace("عنوان سررسید", "اجاره خانه"); ui.save()
        ui.click("اجاره خانه"); ui.click("✓ ثبت تسویه"); ui.replace("مبلغ (تومان)", "400"); ui.save()
        ui.click("اجاره خانه"); ui.click("حذف رکورد")
        ui.await("رکورد از دفتر حذف", substring = true)
        ui.click("حذف")
        // Deleting a record that a payment links to is refused.
        ui.await("ابتدا رکوردهای وابسته را حذف کنید")
        ui.click("باشه")
        ui.click("انصراف")
        ui.click("بازگشت به فهرست")
        // The payment has no dependents, so it can be deleted. The row stays in the dao, marked
        // deleted and dirty, and leaves the list.
        ui.click("پرداخت اجاره خانه"); ui.click("حذف رکورد"); ui.click("حذف")
        ui.waitUntil(5000) { !ui.has("پرداخت اجاره خانه") }
        assertTrue(entry("پرداخت اجاره خانه").let { it.deleted && it.dirty })
        assertFalse(entry("اجاره خانه").deleted)
    }

    @Test
    fun settlementIsPrefilledAndCheckedAgainstTheBalance() {
        ui.paidSignUp()
        ui.newLedger()
        ui.newEntry("قرض", "1000")
        ui.click("قرض"); ui.click("✓ ثبت تسویه")
        // The settlement amount starts as the full balance, with the editable text shown as
        // 1000.0.
        assertEquals("1000.0", ui.onNodeWithText("مبلغ (تومان)").fetchSemanticsNode().config[androidx.compose.ui.semantics.SemanticsProperties.EditableText].text)
        ui.replace("مبلغ (تومان)", "1500")
        ui.save(false)
        // 1500 against a 1000 balance is refused. 400 is accepted and leaves 600 toman.
        ui.await("پرداخت از مانده بیشتر است")
        ui.replace("مبلغ (تومان)", "400")
        ui.save()
        ui.click("قرض")
        ui.await("۶۰۰ تومان")
    }

    @Test
    fun renewsAnInsurancePolicyForAYear() {
        ui.paidSignUp()
        ui.newLedger()
        ui.newEntry("بیمه بدنه") { choose("نوع سررسید", "بیمه") }
        val old = entry("بیمه بدنه")
        ui.click("بیمه بدنه"); ui.click("تمدید یک‌ساله"); ui.save()
        // The renewal links back through renewal_of and falls due exactly twelve months after the
        // old policy.
        val renewed = entries().single { it.json().optString("renewal_of") == old.id }
        assertEquals(Dates.addMonths(LocalDate.parse(old.due), 12).toString(), renewed.due)
        // Once a renewal points to the old policy, isRenewed must report it as renewed.
        assertTrue(isRenewed(old, entries()))
        ui.onAllNodesWithText("بیمه بدنه")[0].performScrollTo().performClick()
        ui.await("ویرایش")
        // Opens the first node with the title. The renew action and the contact field must not
        // both show on it.
        assertFalse(ui.has("تمدید یک‌ساله") && ui.has("طرف\u200cحساب") )
    }

    @Test
    fun datePickerStepsYearsAndMonths() {
        ui.paidSignUp()
        ui.newLedger()
        val today = LocalDate.now()
        // Current Jalali year: the first four characters of the shown date, in Latin digits. The
        // shown date is read as year/month/day, as the month and day are read below.
        val year = Dates.show(today.toString()).latin().take(4).toInt()
        // Opens the picker, steps back a year, picks month 8 (آبان) and cancels. Then it steps
        // back a year and confirms, and finally picks month 8 again and confirms.
        ui.newEntry("چک آبان") {
            onNodeWithContentDescription("انتخاب تاریخ: سررسید شمسی").performScrollTo().performClick()
            onNodeWithContentDescription("سال قبل").performClick()
            click("آبان")
            onNode(hasText("انصراف") and hasAnyAncestor(isDialog())).performScrollTo().performClick()
            pickDate("سررسید شمسی", "سال قبل")
            onNodeWithContentDescription("انتخاب تاریخ: سررسید شمسی").performScrollTo().performClick()
            click("آبان"); click("تایید")
        }
        // Expected due date: a year back in today's month, then month 8 of that year. The
        // cancelled first attempt must leave no trace.
        assertEquals(chooseJalaliMonth(chooseJalaliMonth(today, year - 1, Dates.show(today.toString()).latin().split('/')[1].toInt()), year - 1, 8).toString(), entry("چک آبان").due)
        // First day of the current Jalali month: today minus (day of month − 1). On day 15, for
        // example, this goes back 14 days.
        val first = today.minusDays(Dates.show(today.toString()).latin().takeLast(2).toLong() - 1) // a day from the month's grid
        ui.newEntry("چک اول ماه") { pickDate("سررسید شمسی", "روز " + Dates.show(first.toString())) }
        assertEquals(first.toString(), entry("چک اول ماه").due)
    }
}
