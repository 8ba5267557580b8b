/*
 * Turns a name into a notification channel id and makes sure a channel with that id exists on
 * Android O and later. getSpecialChannelId keeps the text before the first dot as the id. It then
 * passes the full name on as the sound name to createDefaultNotificationChannel, which builds and
 * registers the channel through NotificationManager.
 */
package com.utility.provider

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.os.Build

object GBGameNotificationChannelHelper {
    private val DEFAULT_CHANNEL_ID: String = "Default"
    private val DEFAULT_CHANNEL_NAME: String = "Default"

    fun getSpecialChannelId(context: Context, name: String): String {
        // Example: "bell.mp3" gives "bell", "a.b.c" gives "a", and a name without a dot is used as
        // it is.
        val channelId =
            if (name.contains(".")) {
                name.split(".")[0]
            } else {
                name
            }
        // The channel id and the visible channel name are both the shortened id. The untrimmed
        // name, extension included, becomes soundName.
        createDefaultNotificationChannel(context, channelId, channelId, name)
        return channelId
    }

    private fun createDefaultNotificationChannel(
        context: Context,
        id: String, name: String,
        soundName: String? = null,
    ) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val existingChannel = notificationManager.getNotificationChannel(id)
            // The channel is rebuilt when it is missing, when its stored name differs from name,
            // or when it carries any description. Otherwise the existing channel is left
            // untouched.
            if (existingChannel == null || name != existingChannel.name.toString() || existingChannel.description != null) {
                val notificationChannel = NotificationChannel(
                    id, name,
                    NotificationManager.IMPORTANCE_DEFAULT
                )
                if (soundName != null) {
                    // If building the sound URI or setting the sound throws, the error is only
                    // printed. The channel is still created, without a custom sound.
                    try {
                        notificationChannel.setSound(
                            FileProviderUtils.getUriFromAsset(
                                context = context,
                                soundName,
                                "notification"
                            ),
                            AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_NOTIFICATION).setContentType(
                                    AudioAttributes.CONTENT_TYPE_SONIFICATION
                                )
                                .build()
                        )
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                notificationManager.createNotificationChannel(notificationChannel)
            }
        }
    }
}
