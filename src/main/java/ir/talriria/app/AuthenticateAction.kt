/*
 * Points the repository at the trimmed server URL, authenticates with the entered credentials,
 * then calls onRefresh.
 */
package ir.talriria.app

import androidx.compose.runtime.MutableState

suspend fun authenticateAction(repo: Repository, onRefresh: () -> Unit, url: MutableState<String>, mode: MutableState<String>, code: MutableState<String>, phone: MutableState<String>, password: MutableState<String>) {
    // Outside login mode, a blank code fails here with IllegalArgumentException after the base URL
    // is already set.
    repo.setBaseUrl(url.value.trim()); require(mode.value == "login" || code.value.isNotBlank()) { "کد تأیید لازم است" }
    // Login mode sends an empty code.
    repo.authenticate(phone.value, password.value, if (mode.value == "login") "" else code.value, mode.value)
    onRefresh()
}
