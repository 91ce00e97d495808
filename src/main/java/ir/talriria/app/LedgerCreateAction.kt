package ir.talriria.app

import androidx.compose.runtime.MutableState

/** Creates a ledger with the entered name, then clears the name and hides the new-ledger form. */
internal class LedgerCreateAction(
    private val onCreate: (String) -> Unit,
    private val name: MutableState<String>,
    private val newLedger: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Reads the name before clearing it, so onCreate receives the typed value.
        onCreate(name.value)
        // Cleared only after onCreate returns; if it throws, the form keeps its input.
        name.value = ""
        newLedger.value = false
    }
}
