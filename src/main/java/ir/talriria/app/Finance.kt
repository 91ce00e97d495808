/*
 * Converts digits between Persian, Arabic-Indic and Latin, formats and parses amounts kept in
 * rials, splits totals into installments, and derives balances and statuses from ledger entries.
 * Entries are linked through JSON fields: payments point at an obligation via linked_id,
 * installments at a parent via parent_id, and insurance renewals via renewal_of. balance feeds
 * effectiveStatus. loanInstallments computes an annuity total and then hands it to
 * installmentAmounts to split evenly.
 */
package ir.talriria.app

import java.math.BigDecimal
import java.math.MathContext
import java.math.RoundingMode
import java.text.DecimalFormat

/**
 * Each extension delegates to the top-level function of the same name; the JvmName is needed
 * because both compile to the same JVM signature.
 */
@JvmName("latinOf") fun String.latin() = latin(this)
@JvmName("persianOf") fun String.persian() = persian(this)
@JvmName("parseMoneyOf") fun String.parseMoney(rial: Boolean) = parseMoney(this, rial)
@JvmName("obligationsOf") fun List<Entry>.obligations() = obligations(this)
@JvmName("balanceOf") fun Entry.balance(entries: List<Entry>) = balance(this, entries)
@JvmName("effectiveStatusOf") fun Entry.effectiveStatus(entries: List<Entry>) = effectiveStatus(this, entries)

/**
 * linkedMapOf keeps insertion order, so iterating lists kinds in the declared order.
 */
val kindNames = linkedMapOf(
    "cheque" to "چک",
    "debt" to "بدهی و طلب",
    "installment" to "قسط",
    "insurance" to "بیمه",
    "contact" to "طرف‌حساب",
    "payment" to "دریافت و پرداخت",
)

val statusNames = linkedMapOf(
    "pending" to "در انتظار",
    "paid" to "تسویه‌شده",
    "bounced" to "برگشتی",
    "cancelled" to "باطل",
    "active" to "فعال",
    "expired" to "منقضی",
)

/**
 * Each Persian or Arabic-Indic digit maps to the ASCII digit with the same index, so "۱۲" becomes
 * "12"; all other characters pass through unchanged.
 */
fun latin(value: String) = value.map {
    val i = "۰۱۲۳۴۵۶۷۸۹".indexOf(it)
    val a = "٠١٢٣٤٥٦٧٨٩".indexOf(it)
    when {
        i >= 0 -> ('0' + i)
        a >= 0 -> ('0' + a)
        else -> it
    }
}.joinToString("")

/**
 * Only ASCII digits are converted, so Arabic-Indic input is left as is.
 */
fun persian(value: String) = value.map { if (it in '0'..'9') "۰۱۲۳۴۵۶۷۸۹"[it - '0'] else it }.joinToString("")

// Amounts are stored in rials; toman display shifts the decimal point by one.
fun money(value: Long, rial: Boolean = false): String {
    // Toman is rials divided by ten, so 12345 rials shows as 1,234.5 toman, with at most one
    // decimal place.
    val amount = if (rial) BigDecimal(value) else BigDecimal(value).movePointLeft(1)
    return persian(DecimalFormat(if (rial) "#,##0" else "#,##0.#").format(amount)) + if (rial) " ریال" else " تومان"
}

fun parseMoney(text: String, rial: Boolean): Long {
    val parsed = try {
        // Latin and Arabic thousands separators are dropped, and the Arabic decimal separator
        // becomes '.', so "۱۲٫۵" parses as 12.5.
        BigDecimal(latin(text).replace(",", "").replace("٬", "").replace("٫", "."))
    } catch (_: NumberFormatException) {
        throw IllegalArgumentException("مبلغ معتبر وارد کنید")
    }
    // A toman value is shifted to rials, so 12.5 becomes 125. A value like 12.55 leaves a
    // fraction, and longValueExact then throws.
    val value = try {
        (if (rial) parsed else parsed.movePointRight(1)).longValueExact()
    } catch (_: ArithmeticException) {
        throw IllegalArgumentException("ریال باید صحیح و تومان حداکثر یک رقم اعشار باشد")
    }
    // Accepts 0 through 9,000,000,000,000,000 inclusive.
    if (value !in 0..<9_000_000_000_000_001L) throw IllegalArgumentException("مبلغ معتبر نیست")
    return value
}

fun installmentAmounts(total: Long, down: Long, count: Int): List<Long> {
    if (count !in 1..600 || down !in 0..total) throw IllegalArgumentException("تعداد یا پیش‌پرداخت معتبر نیست")
    val remaining = total - down
    // The remainder goes one rial at a time to the earliest installments. For example, total 100,
    // down 0 and count 3 gives 34, 33, 33.
    return List(count) { index -> remaining / count + if (index < remaining % count) 1L else 0L }
}

fun obligations(entries: List<Entry>): List<Entry> {
    val alive = entries.filterNot { it.deleted }
    // Collects the parent_id of every live installment, so parents that have child installments
    // are excluded and only their children count as obligations.
    val parents = alive.filter { it.kind == "installment" }.map { it.json().optString("parent_id") }.toSet()
    return alive.filter { it.kind in listOf("cheque", "debt", "installment") && it.id !in parents && it.status != "cancelled" }
}

fun balance(entry: Entry, entries: List<Entry>): Long {
    // A paid or cancelled entry owes nothing, whatever payments are linked to it.
    if (entry.status in listOf("paid", "cancelled")) return 0
    // Sums live, non-cancelled payments whose linked_id matches. The result is clamped at zero, so
    // overpayment never gives a negative balance.
    val paid = entries.filter { !it.deleted && it.kind == "payment" && it.status != "cancelled" && it.json().optString("linked_id") == entry.id }.sumOf { it.amount }
    return (entry.amount - paid).coerceAtLeast(0)
}

fun effectiveStatus(entry: Entry, entries: List<Entry>): String =
    if (entry.status != "cancelled" && entry.kind in listOf("cheque", "debt", "installment") && entry.amount > 0 && balance(entry, entries) == 0L) "paid" else entry.status

fun isRenewed(entry: Entry, entries: List<Entry>): Boolean =
    entry.kind == "insurance" && entries.any { !it.deleted && it.kind == "insurance" && it.status != "cancelled" && it.json().optString("renewal_of") == entry.id }

fun loanInstallments(principal: Long, down: Long, months: Int, annualRate: String): List<Long> {
    if (principal <= 0 || down !in 0..<principal || months !in 1..600) {
        throw IllegalArgumentException("مبلغ، پیش‌پرداخت یا تعداد ماه معتبر نیست")
    }
    val rate = latin(annualRate).replace("٫", ".").toBigDecimalOrNull()
        ?: throw IllegalArgumentException("درصد سالانه معتبر وارد کنید")
    if (rate !in BigDecimal.ZERO..BigDecimal(100)) throw IllegalArgumentException("درصد سالانه باید بین صفر و ۱۰۰ باشد")
    // A zero rate falls back to an even split with no interest.
    if (rate.signum() == 0) return installmentAmounts(principal, down, months)

    // Annuity payment: P * r * (1 + r)^n / ((1 + r)^n - 1), with r the monthly rate.
    val mathContext = MathContext.DECIMAL128
    // Converts the annual percent to a monthly fraction, so 12 becomes 0.01.
    val monthlyRate = rate.divide(BigDecimal(1200), mathContext)
    val rateFactor = (BigDecimal.ONE + monthlyRate).pow(months, mathContext)
    val financed = (principal - down).toBigDecimal()
    val installment = financed
        .multiply(monthlyRate, mathContext)
        .multiply(rateFactor, mathContext)
        .divide(rateFactor - BigDecimal.ONE, mathContext)
    // The whole repayment is rounded half-up to rials before splitting, so individual installments
    // differ by at most one rial.
    val total = installment
        .multiply(months.toLong().toBigDecimal())
        .setScale(0, RoundingMode.HALF_UP)
        .longValueExact()
    // Keeps the total plus the down payment within the same cap that parseMoney accepts.
    if (total > 9_000_000_000_000_000L - down) throw IllegalArgumentException("مجموع بازپرداخت بیش از سقف مجاز است")
    // The down payment is passed as 0 because the total already excludes it.
    return installmentAmounts(total, 0, months)
}
