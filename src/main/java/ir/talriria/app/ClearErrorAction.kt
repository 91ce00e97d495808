/*
 * Clears the shared error state by writing an empty string into it.
 */
package ir.talriria.app

import androidx.compose.runtime.MutableState

fun clearError(error: MutableState<String>) {
    error.value = ""
}
