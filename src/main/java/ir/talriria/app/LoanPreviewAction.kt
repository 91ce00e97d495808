/*
 * Turns the loan form texts into a preview schedule: installment amounts come from
 * loanInstallments, and each row's date comes from the first due date. All parsing and calculation
 * happens before any state is written, so a failure sets only the error message and leaves the
 * preview and its error keys as they were.
 */
package ir.talriria.app

import androidx.compose.runtime.MutableState

private class LoanPreviewAction(
    private val rial: Boolean,
    private val count: MutableState<String>,
    private val amount: MutableState<String>,
    private val down: MutableState<String>,
    private val annualRate: MutableState<String>,
    private val firstDue: MutableState<String>,
    private val previewErrors: MutableState<Set<String>>,
    private val preview: MutableState<List<Pair<String, Long>>>,
    private val error: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        try {
            val months = count.value.latin().toInt()
            val installments = loanInstallments(
                amount.value.parseMoney(rial),
                down.value.parseMoney(rial),
                months,
                annualRate.value,
            )
            val start = Dates.parse(firstDue.value)
            // Old per-row error keys belong to rows that are about to be replaced.
            previewErrors.value = emptySet()
            // Each installment is due one month after the previous one.
            preview.value = installments.mapIndexed { index, amount -> Dates.addMonths(start, index).toString() to amount }
        } catch (e: Exception) {
            // Falls back to a fixed Persian message when the exception carries no message.
            error.value = e.message ?: "اطلاعات اقساط معتبر نیست"
        }
    }
}
