/*
 * Cancels the notification whose id is the id extra's hash code, then enqueues a reminder one hour
 * from now as unique work snooze:<id>; with no id extra it does nothing.
 */
package ir.talriria.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationManagerCompat
import java.time.LocalDateTime

/** The notification's "one hour later" action. */
class SnoozeReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val id = intent.getStringExtra("id") ?: return
        NotificationManagerCompat.from(context).cancel(id.hashCode())
        Reminders.enqueue(context, id, LocalDateTime.now().plusHours(1), "snooze:$id", snooze = true)
    }
}
