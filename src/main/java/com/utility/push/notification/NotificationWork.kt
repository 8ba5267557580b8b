/*
 * The local notifications that NotificationMgr schedules and shows. The worker finds an entry again
 * by the name that schedule hands it.
 */
package com.utility.push.notification

import com.utility.R

enum class NotificationWork(
    val id: String,
    val hour: Int,
    val minute: Int,
    val titleRes: Int,
    val bodyRes: Int,
    val notificationId: Int,
    val type: String,
) {
    /** The daily reminder that the "everyday" channel is named for. */
    EVERYDAY("everyday", 20, 0, R.string.notification_everyday_title, R.string.notification_everyday_body, 1001, "everyday"),
}
