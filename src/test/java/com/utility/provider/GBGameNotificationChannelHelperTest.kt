/*
 * Checks that getSpecialChannelId derives a channel id from an asset file name and creates that
 * channel. The channel's sound is the asset when the asset exists and the default notification
 * sound when it does not.
 */
package com.utility.provider

import android.app.NotificationManager
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class GBGameNotificationChannelHelperTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * The lookup only finds a channel because getSpecialChannelId registered one under the id it
     * returned.
     */
    private fun channel(name: String) = app.getSystemService(NotificationManager::class.java)!!
        .getNotificationChannel(GBGameNotificationChannelHelper.getSpecialChannelId(app, name))

    @Test
    fun theIdIsTheTextBeforeTheFirstDotAndTheAssetIsTheSound() {
        assertEquals("bell", channel("bell.wav").name)
        assertEquals("content://com.utility.fileprovider/notification/bell.wav", channel("bell.wav").sound.toString())
        // The asset is copied into filesDir under its folder before the Uri is handed out.
        assertEquals(2044L, app.filesDir.resolve("notification/bell.wav").length())
    }

    @Test
    fun aMissingAssetGivesAChannelWithoutItAndANameWithoutADotIsTheId() {
        val missing = channel("chime.1.mp3")
        assertEquals("chime", missing.id)
        assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, missing.sound)
        assertEquals("chime", channel("chime").id)
    }
}
