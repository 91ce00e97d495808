/*
 * Draws the account part of a Compose column: purchase status, buy and purchase re-check buttons
 * for free accounts, any stored sync error, the phone, logout and permanent deletion. Every
 * network action is passed as a suspend block to the injected task runner. The busy flag disables
 * only the two purchase buttons, and message receives the re-check result.
 */
package ir.talriria.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import org.json.JSONObject

internal class AccountPanelContent(
    private val purchased: Boolean,
    private val checkout: () -> Unit,
    private val repo: Repository,
    private val busy: MutableState<Boolean>,
    private val task: ((suspend () -> Unit) -> Unit),
    private val message: MutableState<String>,
) {
    @Composable
    fun invoke(scope: ColumnScope) {
        Text(if (purchased) "نسخهٔ کامل فعال است" else "حساب رایگان: یک رکورد در همه دفترها")
        if (!purchased) {
            Button(checkout, enabled = !busy.value, shape = AppShape, content = AccountLabels.buyFullVersion)
            // Reads repo.activated only after refreshAccount returns, so the message reflects the
            // refreshed account state.
            OutlinedButton({ task { repo.refreshAccount(); message.value = if (repo.activated) "نسخهٔ کامل فعال شد" else "هنوز خرید تأییدشده‌ای برای این حساب ثبت نشده است" } }, enabled = !busy.value, shape = AppShape, content = AccountLabels.checkPurchase)
        }
        repo.prefs.getString("sync_error", null)?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        Text("حساب: ${persian(repo.prefs.getString("phone", "").orEmpty())}")
        // Logout is refused while local entries still have unsynced changes
        TextButton({ task { repo.sync(); if (repo.dao.all().any { it.dirty }) error("ابتدا تعارض‌ها را حل کنید"); repo.logout() } }, shape = AppShape, content = AccountLabels.logOut)
        // The password and toggle live in remember, so both reset when this content leaves
        // composition.
        var deletePassword by remember { mutableStateOf("") }
        var deleteConfirmed by remember { mutableStateOf(false) }
        Field("رمز برای حذف دائمی حساب", deletePassword, { deletePassword = it }, true)
        ToggleRow("حذف دائمی همه اطلاعات حساب را تأیید می‌کنم", deleteConfirmed) { deleteConfirmed = it }
        // The toggle alone enables deletion, even with an empty password. The token, the activated
        // flag and local data are cleared only after request returns without throwing.
        TextButton({ task { repo.request("account/", "DELETE", JSONObject().put("confirmation", "DELETE").put("password", deletePassword)); repo.vault.token = ""; repo.prefs.edit().putBoolean("activated", false).apply(); repo.clearLocal() } }, enabled = deleteConfirmed, shape = AppShape, content = AccountLabels.deleteAccount)
    }
}
