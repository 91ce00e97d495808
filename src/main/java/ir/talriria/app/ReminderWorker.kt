/*
 * Posts a due-date reminder notification for one entry when WorkManager runs the work queued by
 * Reminders.enqueue. It reads the entry id and a dedupe key from the input data, re-checks the
 * entry against the repository, and posts nothing if it no longer needs a reminder. Otherwise it
 * posts a notification with an open-app tap and a snooze action, then records the key as notified.
 * If the entry is due or past due, it queues the next day's overdue reminder, so the reminders
 * repeat daily until a later run or a rebuild stops them.
 */
package ir.talriria.app

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.time.LocalDate

class ReminderWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val repo = (applicationContext as TalririaApp).repo
        // Every early exit returns success, so WorkManager never retries a skipped reminder.
        val id = inputData.getString("id") ?: return Result.success()
        val e = repo.dao.entry(id) ?: return Result.success()
        // The entry may have changed since it was scheduled, so each condition that rebuild uses
        // is checked again here.
        if (!repo.signedIn || e.deleted || isRenewed(e, repo.dao.all()) || e.status in listOf("paid", "cancelled")) return Result.success()
        if (e.kind != "insurance" && balance(e, repo.dao.all()) == 0L) return Result.success()
        // From Android 13 posting needs the runtime permission. Without it the reminder is dropped
        // quietly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return Result.success()
        if (!NotificationManagerCompat.from(applicationContext).areNotificationsEnabled()) return Result.success()
        val nm = applicationContext.getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(NotificationChannel("dues", "سررسیدها", NotificationManager.IMPORTANCE_DEFAULT))
        val pi = PendingIntent.getActivity(applicationContext, 0, Intent(applicationContext, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        // The request code comes from the id, so each entry gets its own snooze PendingIntent
        // carrying its own extra.
        val snoozeIntent = PendingIntent.getBroadcast(applicationContext, id.hashCode(), Intent(applicationContext, SnoozeReceiver::class.java).putExtra("id", id), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val n = NotificationCompat.Builder(applicationContext, "dues")
            .setSmallIcon(android.R.drawable.ic_popup_reminder)
            .setContentTitle("یادآوری " + kindNames[e.kind])
            .setContentText(e.title + " • " + Dates.show(e.due))
            .setContentIntent(pi)
            .setAutoCancel(true)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .addAction(0, "یک ساعت بعد", snoozeIntent)
            .build()
        // The id's hash is also the notification id that Reminders cancels.
        nm.notify(id.hashCode(), n)
        // Reminders.enqueue and rebuild check this flag, so this key is never queued again.
        applicationContext.getSharedPreferences("notified", Context.MODE_PRIVATE).edit().putBoolean(inputData.getString("key"), true).apply()
        // Once the due date is reached, keep reminding daily until settled
        val overdue = runCatching { LocalDate.parse(e.due) <= LocalDate.now() }.getOrDefault(false)
        // If the entry is due today, this queues tomorrow at reminder_hour (default 9) under
        // "id:overdue:<tomorrow>", the same key form rebuild uses.
        if (overdue) Reminders.enqueue(applicationContext, id, LocalDate.now().plusDays(1).atTime(e.json().optInt("reminder_hour", 9), 0), "$id:overdue:${LocalDate.now().plusDays(1)}")
        return Result.success()
    }
}
