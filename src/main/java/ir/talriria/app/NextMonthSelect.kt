/*
 * Click callback that passes its precomputed next date to onSelect.
 */
package ir.talriria.app

import java.time.LocalDate

internal class NextMonthSelect(private val onSelect: (LocalDate) -> Unit, private val next: LocalDate) : () -> Unit {
    override fun invoke() {
        onSelect(next)
    }
}
