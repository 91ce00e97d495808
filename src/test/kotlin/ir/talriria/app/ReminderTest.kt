/*
 * Robolectric tests of reminder scheduling, using WorkManager's test driver and the shadow
 * notification manager. fire lets a unique work request's initial delay pass and polls until the
 * work finishes, so notifications are checked only after the worker has run. One test follows a
 * due-day reminder through its snooze action and then a sync. The other puts entries straight into
 * the dao, runs the start-up rebuild, and checks which entries get pending reminders, and when. It
 * then checks what the fired reminders post.
 */
package ir.talriria.app

import android.Manifest
import android.app.NotificationManager
import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

private val app get() = ApplicationProvider.getApplicationContext<TalririaApp>()
private val work get() = WorkManager.getInstance(app)
/**
 * Notifications currently shown, read from the shadow NotificationManager.
 */
private val posted get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

/** Lets the unique work's delay pass and waits until it has run. */
private fun fire(name: String) = work.getWorkInfosForUniqueWork(name).get().single().let { info ->
    if (info.state == WorkInfo.State.ENQUEUED) WorkManagerTestInitHelper.getTestDriver(app)!!.setInitialDelayMet(info.id)
    // Polls up to 400 times, 25 ms apart, idling the main looper each round so posted work can go
    // on; returning from let ends the wait.
    repeat(400) { if (work.getWorkInfoById(info.id).get()!!.state.isFinished) return@let; shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(25) }
    // Reached only when the work never finished within the polls.
    error("$name did not run")
}

@RunWith(RobolectricTestRunner::class)
class ReminderTest {
    @get:Rule(order = 0) val rule = AppRule()
    @get:Rule(order = 1) val ui = createAndroidComposeRule<MainActivity>()
    private val today = LocalDate.now()

    @Test
    fun dueDayReminderSnoozesAnHourAndRepeatsDailyWhileOverdue() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The entry falls due today, so its day-of reminder has the unique name <id>:<today>:0.
        ui.signUp(); ui.newLedger(); ui.newEntry("اجاره") // due today by default
        val id = runBlocking { app.repo.dao.all().single().id }
        fire("$id:$today:0")
        val action = posted.single().actions.single()
        assertEquals("یک ساعت بعد", action.title)
        // Sends the snooze action's intent, and idling lets the receiver cancel the notification
        // and enqueue the snooze.
        action.actionIntent.send(); shadowOf(Looper.getMainLooper()).idle()
        assertTrue(posted.isEmpty())
        val delay = work.getWorkInfosForUniqueWork("snooze:$id").get().single().initialDelayMillis
        // An hour is 3,600,000 ms. The 10 s margin covers the time between enqueueing and reading
        // the delay.
        assertTrue(delay in 3_590_000..3_600_000)
        fire("snooze:$id")
        assertTrue(posted.single().extras.getString("android.text")!!.startsWith("اجاره"))
        // A sync (any rebuild) on the due day keeps tomorrow's overdue reminder.
        ui.click("همگام‌سازی"); ui.await("همگام‌سازی انجام شد")
        // Unique name <id>:overdue:<tomorrow>, still enqueued after the rebuild.
        assertTrue(work.getWorkInfosForUniqueWork("$id:overdue:${today.plusDays(1)}").get().any { it.state == WorkInfo.State.ENQUEUED })
    }

    @Test
    fun startRebuildSchedulesLiveEntriesOnlyAndFiringRechecksThem() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val due = today.plusDays(10)
        // Entry whose payload holds the id as its title, 1000 rial, and the date as due_date
        // (end_date for insurance). Reminders are set 7, 3 and 0 days ahead at hour 8, plus any
        // extra fields given.
        fun entry(id: String, kind: String, vararg more: Pair<String, Any>, on: LocalDate = due) = Entry(id, "w", kind, JSONObject(mapOf("title" to id, "amount_rial" to 1000,
            (if (kind == "insurance") "end_date" else "due_date") to on.toString(), "reminder_days" to listOf(7, 3, 0), "reminder_hour" to 8) + more).toString())
        // Besides debt, new, child and late, the entries are expected to get no reminders: paid,
        // cancelled, settled by a linked payment, the payment itself, a policy renewed by a later
        // one, a parent with installments, and one with no reminder days. late fell due yesterday.
        val entries = listOf(entry("debt", "debt"), entry("paid", "debt", "status" to "paid"), entry("cancelled", "cheque", "status" to "cancelled"),
            entry("settled", "debt"), entry("payment", "payment", "linked_id" to "settled"), entry("old", "insurance"), entry("new", "insurance", "renewal_of" to "old"),
            entry("parent", "debt"), entry("child", "installment", "parent_id" to "parent"), entry("off", "debt", "reminder_days" to emptyList<Int>()),
            entry("late", "cheque", on = today.minusDays(1)))
        runBlocking { entries.forEach { app.repo.dao.put(it) } }
        app.repo.vault.token = "t"
        app.onCreate() // the app's start enqueues the rebuild
        fire("rebuild")
        fun pending(id: String) = work.getWorkInfosByTag("reminder-$id").get().filter { it.state == WorkInfo.State.ENQUEUED }
        // Live entries get four reminders each (7, 3 and 0 days ahead, plus the first overdue
        // day); late, already overdue, gets one.
        assertEquals(mapOf("debt" to 4, "paid" to 0, "cancelled" to 0, "settled" to 0, "payment" to 0, "old" to 0, "new" to 4, "parent" to 0, "child" to 4, "off" to 0, "late" to 1),
            entries.associate { it.id to pending(it.id).size })
        // At the hour, 7, 3 and 0 days before due, then daily from the day after (-1).
        val expected = listOf(7L, 3L, 0L, -1L).map { Duration.between(LocalDateTime.now(), due.minusDays(it).atTime(8, 0)).toMillis() }
        // The delays are compared in sorted order, within one minute.
        pending("debt").map { it.initialDelayMillis }.sorted().zip(expected.sorted()).forEach { (got, want) -> assertTrue(Math.abs(got - want) < 60_000) }
        assertTrue(pending("late").single().initialDelayMillis <= Duration.ofDays(1).toMillis())
        // Paid after scheduling: its reminders fire silently, while the installment's still notifies.
        runBlocking { app.repo.dao.put(entries[0].copy(payload = entries[0].json().put("status", "paid").toString())) }
        listOf(7, 3, 0).forEach { fire("debt:$due:$it") }
        assertTrue(posted.isEmpty())
        fire("child:$due:0")
        // The notification text is the title, a bullet and the shown due date.
        assertEquals("child • " + Dates.show(due.toString()), posted.single().extras.getString("android.text"))
        // Today's overdue reminder has fired: a later hour keeps the chain with tomorrow's.
        app.getSharedPreferences("notified", 0).edit().putBoolean("late:overdue:$today", true).commit()
        // A rebuild with the hour moved to 23 must still leave exactly one pending reminder for
        // late.
        Reminders.rebuild(app, listOf(entries.last().let { it.copy(payload = it.json().put("reminder_hour", 23).toString()) }))
        assertEquals(1, pending("late").size)
    }
}
