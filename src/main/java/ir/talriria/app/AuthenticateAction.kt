package ir.talriria.app

import androidx.compose.runtime.MutableState

suspend fun authenticateAction(repo: Repository, onRefresh: () -> Unit, url: MutableState<String>, mode: MutableState<String>, code: MutableState<String>, phone: MutableState<String>, password: MutableState<String>) {
    // Login needs no verification code; other modes require a non-blank code, and login sends an
    // empty code.
    repo.setBaseUrl(url.getAuthUrl().trim()); require(mode.getAuthMode() == "login" || code.getAuthCode().isNotBlank()) { "کد تأیید لازم است" }
    repo.authenticate(phone.getAuthPhone(), password.getAuthPassword(), if (mode.getAuthMode() == "login") "" else code.getAuthCode(), mode.getAuthMode())
    onRefresh()
}
