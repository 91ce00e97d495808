/*
 * Converts between java.time dates and Persian calendar dates through a fa_IR ICU calendar. parse
 * reads year/month/day text, show formats an ISO date, and addMonths steps whole Persian months.
 * normalizeJalali uses parse and addMonths to clamp a day to its month's length, so day 31 in a
 * 30-day month gives day 30.
 */
package ir.talriria.app

import android.icu.util.Calendar
import android.icu.util.ULocale
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.Locale

object Dates {
    /**
     * Non-lenient, so out-of-range fields such as month 13 throw instead of rolling into the next
     * year.
     */
    private fun calendar(): Calendar = Calendar.getInstance(ULocale("fa_IR@calendar=persian")).apply { isLenient = false }

    fun parse(input: String): LocalDate {
        // Either slash or dash separates the parts, and a non-numeric part throws
        // NumberFormatException.
        val parts = latin(input).trim().split('/', '-').map { it.toInt() }
        require(parts.size == 3) { "تاریخ را به صورت ۱۴۰۵/۰۸/۱۶ وارد کنید" }
        return calendar().apply {
            // Clearing drops the current time's fields. The month is zero-based, so 1405/08/16
            // sets month 7.
            clear()
            set(parts[0], parts[1] - 1, parts[2], 12, 0, 0)           // نیمه‌روز برای جلوگیری از جابه‌جایی تاریخ
        }.time.toInstant().atZone(ZoneId.systemDefault()).toLocalDate()
    }

    /**
     * Formats as yyyy/MM/dd before calling persian(); any failure along the way yields an empty
     * string.
     */
    fun show(iso: String): String = runCatching {
        val date = LocalDate.parse(iso)
        val cal = calendar().apply { timeInMillis = date.atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli() }
        persian("%04d/%02d/%02d".format(Locale.US, cal[Calendar.YEAR], cal[Calendar.MONTH] + 1, cal[Calendar.DAY_OF_MONTH]))
    }.getOrDefault("")

    fun addMonths(date: LocalDate, months: Int): LocalDate {
        val cal = calendar().apply { timeInMillis = date.atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli() }
        cal.add(Calendar.MONTH, months)
        return cal.time.toInstant().atZone(ZoneId.systemDefault()).toLocalDate()
    }

    /**
     * The year/month prefix of show's result, empty when show fails.
     */
    fun monthKey(iso: String): String = show(iso).take(7)

    /** The Jalali date, with the day clamped to the length of its month. */
    fun normalizeJalali(year: Int, month: Int, day: Int): LocalDate =
        parse("$year/$month/1").let { it.plusDays(minOf(day, ChronoUnit.DAYS.between(it, addMonths(it, 1)).toInt()) - 1L) }
}
