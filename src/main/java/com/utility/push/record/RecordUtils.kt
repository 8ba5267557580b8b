/*
 * Records each notification event as one line in the Android log, with all of its arguments.
 */
package com.utility.push.record

import android.util.Log

object RecordUtils {
    private const val TAG = "RecordUtils"

    fun recordNotification(type: String) {
        Log.i(TAG, "notification type=$type")
    }

    fun recordNotification(type: String, from: String, action: String) {
        Log.i(TAG, "notification type=$type from=$from action=$action")
    }
}
