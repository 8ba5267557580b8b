/*
 * Schedules one-off WorkManager jobs that fire at a given hour and minute, and posts local
 * notifications on the "local_channel" channel. scheduleAll must create that channel before
 * notifications can appear on Android O and later. schedule hands NotificationWorker only the work
 * name. showNotification attaches a launch intent tagged with extras. handleNotificationClickEvent
 * later reads those extras to log the click and set appEnterStatus and appEnterTypeArg, which
 * other code can read.
 */
package com.utility.push.notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.utility.R
import com.utility.push.record.RecordUtils
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.concurrent.TimeUnit

object NotificationMgr {
    private const val EXTRA_IS_LOCAL_NOTIFICATION = "IS_LOCAL_NOTIFICATION"
    private const val EXTRA_NOTIFICATION_TYPE = "NOTIFICATION_TYPE"
    const val NORMAL = 1
    const val FROM_REMOTE_NOTI = 2
    const val FROM_LOCAL_NOTI = 3

    /**
     * When true, getDelayTime logs the computed fire time.
     */
    var debug = false
    /**
     * Starts as NORMAL. Only handleNotificationClickEvent changes it here, setting it to
     * FROM_LOCAL_NOTI.
     */
    var appEnterStatus = NORMAL
    var appEnterTypeArg = ""

    fun prepareFreeDrawNotification() {
    }

    fun prepareFullKennelNotification() {

    }

    fun scheduleAmazonCardNotification() {
    }

    fun cleanAmazonCardNotification() {
    }

    fun cleanFullKennelNotification() {
    }

    fun scheduleAll(appContext: Context) {
        checkNotificationChannel(appContext)
    }

    fun schedule(appContext: Context, work: NotificationWork) {
        val builder = Data.Builder()
        builder.putString("work_name", work.name)
        val showData = builder.build()
        val showRequest = OneTimeWorkRequest.Builder(NotificationWorker::class.java)
            .setInputData(showData)
            .setInitialDelay(getDelayTime(work.hour, work.minute), TimeUnit.MILLISECONDS)
            .build()
        // The work is unique per work.id with REPLACE. Scheduling the same id again cancels the
        // pending request and restarts the delay from now.
        WorkManager.getInstance(appContext).enqueueUniqueWork(
            work.id,
            ExistingWorkPolicy.REPLACE,
            showRequest
        )
    }

    private fun checkNotificationChannel(appContext: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager = appContext.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
            // This id must match the one used in showNotification's builder.
            val channel = NotificationChannel(
                "local_channel",
                "everyday",
                NotificationManager.IMPORTANCE_DEFAULT)
            notificationManager?.createNotificationChannel(channel)
        }
    }

    fun handleNotificationClickEvent(
        context: Context,
        intent: Intent?,
        callback: (() -> Unit)? = null
    ) {
        // Only intents built by getContentIntent carry this flag, so ordinary launches return here
        // without recording anything.
        if (intent == null || !intent.getBooleanExtra(EXTRA_IS_LOCAL_NOTIFICATION, false)) return
        val type = intent.getStringExtra(EXTRA_NOTIFICATION_TYPE) ?: ""
        // Records the click twice: once with the "normal" and "click" arguments, then through the
        // single-argument overload.
        RecordUtils.recordNotification(type, "normal", "click")
        RecordUtils.recordNotification(type)

        appEnterStatus = FROM_LOCAL_NOTI
        appEnterTypeArg = type
        callback?.invoke()
    }

    fun showNotification(
        appContext: Context,
        work: NotificationWork,
        isOngoing: Boolean = false
    ) {
        val title = appContext.getString(work.titleRes)
        val body = appContext.getString(work.bodyRes)
        val builder = NotificationCompat.Builder(appContext, "local_channel")
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(body)
            .setContentIntent(getContentIntent(appContext, work))
            .setOngoing(isOngoing)
            .setAutoCancel(!isOngoing)
        val notificationManager = appContext.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
        // notificationId is both the notify id and the PendingIntent request code. Showing the
        // same work again replaces its earlier notification and intent.
        notificationManager?.notify(work.notificationId, builder.build())
        RecordUtils.recordNotification(work.type, "normal", "show")
    }

    private fun getContentIntent(appContext: Context, work: NotificationWork): PendingIntent? {
        val pm = appContext.packageManager
        // This is null when the package has no launch activity. The notification then has no tap
        // action.
        val intent = pm.getLaunchIntentForPackage(appContext.packageName) ?: return null
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        intent.putExtra(EXTRA_IS_LOCAL_NOTIFICATION, true)
        intent.putExtra(EXTRA_NOTIFICATION_TYPE, work.type)
        // FLAG_UPDATE_CURRENT writes the new extras into an existing PendingIntent that has the
        // same request code.
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        return PendingIntent.getActivity(appContext, work.notificationId, intent, flags)
    }

    /**
     * Milliseconds from now until the next occurrence of the given hour and minute.
     * @return timeDifference
     */
    private fun getDelayTime(hour: Int, minute: Int): Long {
        // Example: at 14:30, hour 9 and minute 0 give today at 09:00:00. That time has passed, so
        // it moves to tomorrow and the delay is about 18.5 hours. With hour 20 the delay is about
        // 5.5 hours. Milliseconds are not cleared, so the current millisecond carries over.
        val fireTimeCalendar = Calendar.getInstance()
        fireTimeCalendar.set(Calendar.HOUR_OF_DAY, hour)
        fireTimeCalendar.set(Calendar.MINUTE, minute)
        fireTimeCalendar.set(Calendar.SECOND, 0)
        // A time exactly equal to now counts as past, so it moves to the next day.
        if (fireTimeCalendar.timeInMillis <= System.currentTimeMillis()) {
            fireTimeCalendar.add(
                Calendar.DAY_OF_MONTH,
                1
            ) //add 24h
        }
        if (debug) Log.v(
            "NotificationMgr",
            "notification_time:" + SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(fireTimeCalendar.timeInMillis)
        )
        // The result is always positive, as long as the clock does not pass the target between the
        // check and this line.
        return fireTimeCalendar.timeInMillis - System.currentTimeMillis()
    }

}
