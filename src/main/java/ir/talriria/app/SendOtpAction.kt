/*
 * Sets the base URL and POSTs the phone, passed through latin(), with mode as purpose to
 * auth/otp/.
 */
package ir.talriria.app

import androidx.compose.runtime.MutableState
import org.json.JSONObject

suspend fun sendOtpAction(repo: Repository, url: MutableState<String>, phone: MutableState<String>, mode: MutableState<String>) {
    repo.setBaseUrl(url.value.trim())
    val request = JSONObject().put("phone", phone.value.latin()).put("purpose", mode.value)
    repo.request("auth/otp/", "POST", request)
}
