/*
 * Semantics block that sets a fixed accessibility content description wherever a semantics lambda
 * is accepted.
 */
package ir.talriria.app

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription

internal object AddEntryDescription : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(receiver: SemanticsPropertyReceiver) {
        receiver.contentDescription = "ثبت سررسید"
    }
}
