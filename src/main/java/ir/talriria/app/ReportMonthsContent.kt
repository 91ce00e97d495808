/*
 * Emits one Label per month in list order, each pairing outgoing and incoming amounts formatted
 * through money with the rial flag.
 */
package ir.talriria.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

private class ReportMonthsContent(
    private val months: List<MonthlyCashFlow>,
    private val rial: Boolean,
) {
    @Composable
    fun ColumnScope.Content() {
        // An empty list emits nothing.
        months.forEach { m ->
            Label(
                "${m.month}: پرداخت ${money(m.outgoing, rial)} • دریافت ${money(m.incoming, rial)}",
                10
            )
        }
    }
}
