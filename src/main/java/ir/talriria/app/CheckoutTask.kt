package ir.talriria.app

import android.content.Intent
import android.net.Uri

import androidx.compose.runtime.MutableState

import org.json.JSONObject

/** از سرور نشانی خرید را بگیر و اگر از همین سرور بود بازش کن؛ اگر نشانی نیامد وضعیت حساب را تازه کن. */
suspend fun checkoutTask(repo: Repository, activity: MainActivity, showUpgrade: MutableState<Boolean>) {
    // With no "url" key the purchase needs no browser step, so account data is refreshed instead.
    val response = repo.request("payment/checkout/", "POST") as JSONObject
    if (response.has("url")) {
        val url = response.getString("url")
        // Only opens links under this server's checkout path; otherwise it throws before any
        // browser starts.
        check(url.startsWith(repo.baseUrl + "/checkout/")) { "نشانی خرید معتبر نیست" }
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    } else {
        repo.refreshAccount()
    }
    // Runs on both branches, but is skipped if the request or check throws.
    showUpgrade.value = false
}
