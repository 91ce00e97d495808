/*
 * Schedules and cancels the one-shot ReminderWorker runs for entries. rebuild cancels each entry's
 * tagged work, then queues reminders before the due date and the first overdue reminder. Entries
 * that no longer need reminders get their snooze work and posted notification cancelled. enqueue
 * skips keys already marked in the "notified" preferences, which ReminderWorker sets after
 * posting. Each key is unique work, so queuing it again replaces the pending run.
 */
package ir.talriria.app

import android.content.Context
import androidx.core.app.NotificationManagerCompat
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.concurrent.TimeUnit
import org.json.JSONArray

object Reminders {
    private fun name(id: String) = "reminder-$id"
    /**
     * Clears the tagged reminders, the snooze work and any posted notification for each given
     * entry.
     */
    fun cancelAll(context: Context, entries: List<Entry>) { entries.forEach { WorkManager.getInstance(context).cancelAllWorkByTag(name(it.id));WorkManager.getInstance(context).cancelUniqueWork("snooze:${it.id}");NotificationManagerCompat.from(context).cancel(it.id.hashCode()) } }
    fun rebuild(context: Context, entries: List<Entry>) {
      // Balances and renewals are judged only against non-deleted entries.
      val active=entries.filter{!it.deleted}
      entries.forEach {
        // All pending reminders for the entry are dropped first. The rest of the loop queues again
        // only those that still apply.
        WorkManager.getInstance(context).cancelAllWorkByTag(name(it.id))
        if (it.deleted || isRenewed(it, active) || it.status in listOf("paid", "cancelled") || it.kind !in listOf("cheque","debt","installment","insurance") || (it.kind != "insurance" && balance(it, active) == 0L)) {
          WorkManager.getInstance(context).cancelUniqueWork("snooze:${it.id}");NotificationManagerCompat.from(context).cancel(it.id.hashCode()); return@forEach
        }
        // Debts that have child entries get no reminders of their own
        if (it.kind=="debt" && active.any{d->d.json().optString("parent_id")==it.id}) return@forEach
        // An entry whose due date does not parse gets no reminders.
        val due = runCatching { LocalDate.parse(it.due) }.getOrNull() ?: return@forEach
        // Each value is a number of days before the due date.
        val days = it.json().optJSONArray("reminder_days") ?: JSONArray("[7,3,1,0]")
        if (days.length() == 0) return@forEach
        for (k in 0 until days.length()) {
            val d = due.minusDays(days.getLong(k))
            // With the default offsets and a due date 5 days away, the 7-day date is already past
            // and is skipped; the 3, 1 and 0 offsets are queued. A date of today whose hour has
            // passed gets a zero delay and fires at once.
            if (d >= LocalDate.now()) enqueue(context,it.id,d.atTime(it.json().optInt("reminder_hour",9),0),"${it.id}:${it.due}:${days.getInt(k)}")
        }
        // The first overdue reminder comes the day after due (the key ReminderWorker also queues),
        // so a rebuild never drops the daily chain; if today's hour has passed, or today's reminder
        // has fired, it moves to tomorrow.
        var d=maxOf(LocalDate.now(),due.plusDays(1)).atTime(it.json().optInt("reminder_hour",9),0)
        if(d<LocalDateTime.now()||context.getSharedPreferences("notified",Context.MODE_PRIVATE).getBoolean("${it.id}:overdue:${d.toLocalDate()}",false))d=d.plusDays(1)
        enqueue(context,it.id,d,"${it.id}:overdue:${d.toLocalDate()}")
      }
    }
    fun enqueue(context: Context, id: String, date: LocalDateTime, key: String, snooze:Boolean=false) {
        if(!snooze && context.getSharedPreferences("notified",Context.MODE_PRIVATE).getBoolean(key,false))return
        // A time already past is clamped to zero delay instead of a negative one.
        val delay = Duration.between(Instant.now(), date.atZone(ZoneId.systemDefault()).toInstant()).toMillis().coerceAtLeast(0)
        val data = workDataOf("id" to id, "key" to key)
        // Snooze runs get a separate tag, so cancelling by the reminder tag leaves them in place.
        val req = OneTimeWorkRequestBuilder<ReminderWorker>().setInputData(data).setInitialDelay(delay, TimeUnit.MILLISECONDS).addTag(if(snooze)"snooze:$id"else name(id)).build()
        WorkManager.getInstance(context).enqueueUniqueWork(key, ExistingWorkPolicy.REPLACE, req)
    }
}
