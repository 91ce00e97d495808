/*
 * Copies each incoming string into the shared report-status state, overwriting the previous value.
 */
package ir.talriria.app

import androidx.compose.runtime.MutableState

private class ReportStatusChangeHandler(private val reportStatus: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        reportStatus.value = it
    }
}
