package ir.talriria.app

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

/** Rebuilds all reminders. */
class RebuildWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        // This cast throws if the application class is not TalririaApp.
        val app = applicationContext as TalririaApp
        // Rebuilds reminders from every stored row; always reports success once this returns.
        Reminders.rebuild(applicationContext, app.repo.dao.all())
        return Result.success()
    }
}
