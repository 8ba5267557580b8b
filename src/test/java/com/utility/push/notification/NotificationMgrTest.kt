/*
 * Drives NotificationMgr end to end on Robolectric. Each test first calls AppHost.start for a
 * fresh WorkManager, then schedules or shows the EVERYDAY work. It inspects the results through
 * the NotificationManager shadow, the pending WorkInfo and the RecordUtils log lines. The time of
 * day is controlled by replacing the JVM default time zone, which tearDown restores, and setUp
 * resets the enter status that tap handling changes.
 */
package com.utility.push.notification

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import androidx.work.WorkInfo
import com.utility.AppHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.util.SimpleTimeZone
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class NotificationMgrTest {
    /**
     * Captured when JUnit builds the instance for a test, before any test shifts the zone.
     */
    private val zone = TimeZone.getDefault()
    private val work = NotificationWork.EVERYDAY
    private lateinit var app: Application

    @Before
    fun setUp() {
        // appEnterStatus lives on NotificationMgr, not on this instance, and the tap test changes
        // it.
        NotificationMgr.appEnterStatus = NotificationMgr.NORMAL
    }

    @After
    fun tearDown() = TimeZone.setDefault(zone)

    /** Shifts the time zone so that it is hour:00 now. */
    private fun setLocalHour(hour: Int) {
        val day = 86_400_000L
        // Keeps the offset within half a day of UTC's time of day. At 05:00 UTC with hour 19, 19h
        // - 5h = 14h, which is more than 12h, so it becomes -10h and local time reads 19:00:00 on
        // the previous day.
        val offset = Math.floorMod(hour * 3_600_000L - System.currentTimeMillis() % day, day)
        TimeZone.setDefault(SimpleTimeZone((if (offset > day / 2) offset - day else offset).toInt(), "test"))
    }

    private fun posted() = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(work.notificationId)

    /**
     * Rounds because milliseconds pass between setLocalHour and schedule, so the delay falls just
     * short of whole minutes; single() also fails if more than one work is pending.
     */
    private fun delayMinutes() = Math.round(AppHost.pendingWork(app, work.id).single().initialDelayMillis / 60_000.0)

    /**
     * Masks just the two flags under test, so other flags set on the notification do not affect
     * the comparison.
     */
    private fun flags() = posted()!!.flags and (Notification.FLAG_AUTO_CANCEL or Notification.FLAG_ONGOING_EVENT)

    private fun recorded() = ShadowLog.getLogsForTag("RecordUtils").map { it.msg }

    @Test
    fun scheduleAllCreatesTheLocalChannel() {
        app = AppHost.start()
        NotificationMgr.scheduleAll(app)
        assertEquals("everyday", app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel("local_channel").name)
    }

    @Test
    fun scheduledWorkFiresAtTheNextTimeAndPostsItsNotification() {
        app = AppHost.start()
        setLocalHour(work.hour - 1)
        NotificationMgr.debug = true
        // With debug on, schedule logs one line under its tag that ends with the computed fire
        // time.
        NotificationMgr.schedule(app, work)
        NotificationMgr.debug = false
        assertTrue(ShadowLog.getLogsForTag("NotificationMgr").single().msg.endsWith(" 20:00:00"))
        assertEquals(60L, delayMinutes())
        assertNull(posted())
        assertEquals(WorkInfo.State.SUCCEEDED, AppHost.runDueWork(app, work.id).state)
        assertEquals("Daily reminder", posted()!!.extras.getString(Notification.EXTRA_TITLE))
    }

    @Test
    fun schedulingAgainLeavesOnePendingAndAPassedTimeFiresTomorrow() {
        app = AppHost.start()
        NotificationMgr.schedule(app, work)
        setLocalHour(work.hour + 1)
        NotificationMgr.schedule(app, work)
        // Unique work under work.id keeps one pending entry, and at 21:00 today's 20:00 has
        // passed, so it fires in 23 hours.
        assertEquals(23 * 60L, delayMinutes())
    }

    @Test
    fun showNotificationPostsTheWorkWithATapIntent() {
        app = AppHost.start()
        NotificationMgr.showNotification(app, work)
        val notification = posted()!!
        assertEquals("local_channel", notification.channelId)
        assertEquals("Your daily reward is waiting. Come back and collect it!", notification.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(Notification.FLAG_AUTO_CANCEL, flags())
        assertEquals(work.type, shadowOf(notification.contentIntent).savedIntent.getStringExtra("NOTIFICATION_TYPE"))
        assertEquals(listOf("notification type=everyday from=normal action=show"), recorded())
        NotificationMgr.showNotification(app, work, isOngoing = true)
        // Ongoing replaces auto-cancel rather than adding to it.
        assertEquals(Notification.FLAG_ONGOING_EVENT, flags())
    }

    @Test
    fun noLaunchActivityMeansNoTapIntent() {
        app = AppHost.start(withLaunchActivity = false)
        NotificationMgr.showNotification(app, work)
        assertNull(posted()!!.contentIntent)
    }

    @Test
    fun aTapIsRecordedTwiceAndSetsTheEnterStatus() {
        app = AppHost.start()
        NotificationMgr.showNotification(app, work)
        var called = false
        NotificationMgr.handleNotificationClickEvent(app, shadowOf(posted()!!.contentIntent).savedIntent) { called = true }
        assertTrue(called)
        assertEquals(NotificationMgr.FROM_LOCAL_NOTI, NotificationMgr.appEnterStatus)
        assertEquals(work.type, NotificationMgr.appEnterTypeArg)
        // drop(1) skips the show line. A tap adds a line with from and action, still reporting
        // normal, then a line with the type alone.
        assertEquals(listOf("notification type=everyday from=normal action=click", "notification type=everyday"), recorded().drop(1))
    }

    @Test
    fun anIntentNotFromALocalNotificationIsIgnored() {
        app = AppHost.start()
        var called = false
        // A plain intent carrying only the type extra, and a null intent, must both leave
        // everything unchanged.
        NotificationMgr.handleNotificationClickEvent(app, Intent().putExtra("NOTIFICATION_TYPE", "x")) { called = true }
        NotificationMgr.handleNotificationClickEvent(app, null) { called = true }
        assertFalse(called)
        assertEquals(NotificationMgr.NORMAL, NotificationMgr.appEnterStatus)
        assertEquals(listOf<String>(), recorded())
    }
}
