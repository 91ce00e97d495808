/*
 * Click callback that passes its fixed date to onSelect when invoked.
 */
package ir.talriria.app

import java.time.LocalDate

internal class DateSelect(private val onSelect: (LocalDate) -> Unit, private val date: LocalDate) : () -> Unit {
    override fun invoke() {
        onSelect(date)
    }
}
