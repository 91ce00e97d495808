package ir.talriria.app

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

/** Background sync after a save; a failure's text stays in prefs until a sync succeeds. */
class SyncWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val repo = (applicationContext as TalririaApp).repo
        return try {
            repo.sync()
            Result.success()
        } catch (e: Exception) {
            repo.prefs.edit().putString("sync_error", e.message ?: "همگام‌سازی ناموفق بود").apply()
            Result.failure()
        }
    }
}
