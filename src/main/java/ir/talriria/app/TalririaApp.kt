/*
 * Application that builds the shared Repository lazily on first use and supplies a default
 * WorkManager configuration. On every start it enqueues RebuildWorker as unique work "rebuild",
 * replacing any pending one.
 */
package ir.talriria.app

import android.app.Application
import androidx.work.Configuration
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

class TalririaApp : Application(), Configuration.Provider {
    val repo by lazy { Repository(this) }
    override val workManagerConfiguration get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        // Reminders are rebuilt at every start.
        WorkManager.getInstance(this).enqueueUniqueWork("rebuild", ExistingWorkPolicy.REPLACE, OneTimeWorkRequest.from(RebuildWorker::class.java))
    }
}
