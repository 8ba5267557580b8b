/*
 * Runs when the work that NotificationMgr.schedule enqueued is due and posts its notification.
 */
package com.utility.push.notification

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

class NotificationWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        val work = NotificationWork.valueOf(inputData.getString("work_name")!!)
        NotificationMgr.showNotification(applicationContext, work)
        return Result.success()
    }
}
