/*
 * Sets showUpgrade to false, as checkoutTask also does when it finishes.
 */
package ir.talriria.app

import androidx.compose.runtime.MutableState

fun hideUpgrade(showUpgrade: MutableState<Boolean>) {
    showUpgrade.value = false
}
