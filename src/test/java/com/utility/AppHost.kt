/*
 * Plays the app: a launch activity, and WorkManager started as at start-up, on Robolectric's looper
 * time. It keeps its background executors: its database refuses Robolectric's main thread.
 */
package com.utility

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.SystemClock
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

object AppHost {
    fun start(withLaunchActivity: Boolean = true): Application {
        val app = RuntimeEnvironment.getApplication()
        if (withLaunchActivity) {
            val launcher = ComponentName(app, "com.utility.MainActivity")
            shadowOf(app.packageManager).addActivityIfNotPresent(launcher)
            shadowOf(app.packageManager).addIntentFilterForActivity(
                launcher, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
        // Each test has a new app, but WorkManager's instance outlives it.
        WorkManagerImpl.setDelegate(null)
        WorkManager.initialize(app, Configuration.Builder().setClock { SystemClock.uptimeMillis() }.build())
        return app
    }

    fun pendingWork(app: Application, name: String): List<WorkInfo> =
        WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get().filter { !it.state.isFinished }

    /** Lets looper time pass to the fire time of the work pending under name and waits for it to end. */
    fun runDueWork(app: Application, name: String): WorkInfo {
        ShadowLooper.idleMainLooper(pendingWork(app, name).single().nextScheduleTimeMillis - SystemClock.uptimeMillis(), TimeUnit.MILLISECONDS)
        repeat(500) {
            val info = WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get().single()
            if (info.state.isFinished) return info
            Thread.sleep(10)
            ShadowLooper.idleMainLooper()
        }
        error("work $name did not run")
    }
}
