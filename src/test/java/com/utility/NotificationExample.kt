/* The README's example: plays an app that uses the library and prints what each call produced. */
package com.utility

import android.app.Notification
import android.app.NotificationManager
import com.utility.provider.GBGameNotificationChannelHelper
import com.utility.push.notification.NotificationMgr
import com.utility.push.notification.NotificationWork
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class NotificationExample {
    @Test
    fun run() {
        // Registers a launcher activity, which the tap intent needs, and starts a WorkManager
        // whose clock follows looper time.
        val app = AppHost.start()
        val manager = app.getSystemService(NotificationManager::class.java)!!
        for (name in listOf("bell.wav", "chime.mp3")) {
            // The returned id is looked up again because getSpecialChannelId creates the channel
            // under it.
            val channel = manager.getNotificationChannel(GBGameNotificationChannelHelper.getSpecialChannelId(app, name))
            println("getSpecialChannelId($name): id=${channel.id} name=${channel.name} sound=${channel.sound}")
        }
        NotificationMgr.scheduleAll(app)
        println("scheduleAll: channel local_channel named ${manager.getNotificationChannel("local_channel").name}")

        val work = NotificationWork.EVERYDAY
        // Makes schedule log the fire time under the NotificationMgr tag, and it stays on after
        // this point.
        NotificationMgr.debug = true
        NotificationMgr.schedule(app, work)
        ShadowLog.getLogsForTag("NotificationMgr").forEach { println("log: ${it.msg}") }
        // Integer division truncates the delay to whole minutes, so a delay just under an hour
        // prints as 59.
        println("pending: " + AppHost.pendingWork(app, work.id).map { "${it.state}, due in ${it.initialDelayMillis / 60_000} min" })
        // Advances looper time to the fire time, then polls until the worker's background run
        // ends.
        println("at the fire time the work ${AppHost.runDueWork(app, work.id).state}")
        val posted = shadowOf(manager).getNotification(work.notificationId)
        println("posted: ${posted.extras.getString(Notification.EXTRA_TITLE)} / ${posted.extras.getString(Notification.EXTRA_TEXT)}")

        // savedIntent is the Intent inside the tap PendingIntent, so passing it replays a tap on
        // the posted notification.
        NotificationMgr.handleNotificationClickEvent(app, shadowOf(posted.contentIntent).savedIntent) { println("tap: callback called") }
        ShadowLog.getLogsForTag("RecordUtils").forEach { println("recorded: ${it.msg}") }
        // Both fields were set by the tap handled above.
        println("appEnterStatus=${NotificationMgr.appEnterStatus} appEnterTypeArg=${NotificationMgr.appEnterTypeArg}")
    }
}
