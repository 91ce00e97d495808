/*
 * Click callback that steps back one Persian month from first and passes that date to onSelect.
 */
package ir.talriria.app

import java.time.LocalDate

internal class PreviousMonthSelect(private val onSelect: (LocalDate) -> Unit, private val first: LocalDate) : () -> Unit {
    override fun invoke() {
        onSelect(Dates.addMonths(first, -1))
    }
}
