/*
 * Runs an action and maps its outcome onto UI state: success or ordinary failure bumps refresh, a
 * record limit opens the upgrade prompt, and busy always clears.
 */
package ir.talriria.app

import androidx.compose.runtime.MutableState
import java.io.IOException

suspend fun taskAction(action: suspend () -> Unit, refresh: MutableState<Int>, showUpgrade: MutableState<Boolean>, error: MutableState<String>, busy: MutableState<Boolean>) {
    try { action(); refresh.value = refresh.value + 1 }
    catch (e: RecordLimitException) { showUpgrade.value = true }
    catch (e: Exception) {
        refresh.value = refresh.value + 1
        // IOException gets a fixed connection message; other failures show their own message or a
        // generic fallback.
        error.value = if (e is IOException) "ارتباط برقرار نشد؛ اینترنت و نشانی سرور را بررسی کنید. اطلاعات ذخیره‌شده روی گوشی محفوظ است." else e.message ?: "عملیات ناموفق بود"
    } finally { busy.value = false }
}
