/*
 * Handler that resets the message state to an empty string.
 */
package ir.talriria.app

import androidx.compose.runtime.MutableState

internal class ClearMessageAction(private val message: MutableState<String>) : () -> Unit {
    override fun invoke() {
        message.value = ""
    }
}
