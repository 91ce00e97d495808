/*
 * Sets the new-ledger flag to false, closing the form without touching any entered text.
 */
package ir.talriria.app

import androidx.compose.runtime.MutableState

internal class LedgerCloseAction(private val newLedger: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        newLedger.value = false
    }
}
