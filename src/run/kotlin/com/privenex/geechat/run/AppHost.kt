package com.privenex.geechat.run

import android.app.Activity
import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED
import android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
import android.app.Notification
import android.app.NotificationManager
import android.os.Process
import android.content.Intent
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.Promise
import com.privenex.geechat.push.PushBridgeModule
import android.os.Looper
import androidkeystore.AndroidKeyStoreProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController

/** Plays Android's part for the starts and tests: launches activities the way the manifest routes intents. */
object AppHost {
    val app get() = RuntimeEnvironment.getApplication()

    /**
     * A new device and app process for each run or test: the device's keystore (stand-in), and the
     * libraries' process-wide singletons emptied, as a new process has them (Robolectric keeps statics).
     */
    fun freshDevice() {
        AndroidKeyStoreProvider.install()
        val statics = mapOf(
            "org.unifiedpush.android.connector.internal.DBStore" to mapOf("instance" to null),
            "org.unifiedpush.android.connector.internal.InternalPushServiceConnection" to
                mapOf("mService" to null, "binding" to false, "connected" to false),
            "androidx.work.impl.WorkManagerImpl" to mapOf("sDelegatedInstance" to null, "sDefaultInstance" to null),
        )
        for ((owner, fields) in statics) for ((name, value) in fields) {
            Class.forName(owner).getDeclaredField(name)
                .apply { isAccessible = true }.set(null, value)
        }
    }

    /** Android's part: the activity manager reports the app's process in the foreground or not. */
    fun setForeground(foreground: Boolean) {
        val process = ActivityManager.RunningAppProcessInfo(app.packageName, Process.myPid(), null).apply {
            importance = if (foreground) IMPORTANCE_FOREGROUND else IMPORTANCE_CACHED
        }
        shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(listOf(process))
    }

    /** What the notification shade holds, a line each: title | text | sub-text | style | public title | link. */
    fun notifications(): List<String> =
        app.getSystemService(NotificationManager::class.java)!!.activeNotifications.map { posted ->
            val n = posted.notification
            listOf(
                n.extras.getString(Notification.EXTRA_TITLE), n.extras.getCharSequence(Notification.EXTRA_TEXT),
                n.extras.getCharSequence(Notification.EXTRA_SUB_TEXT), n.extras.getString(Notification.EXTRA_TEMPLATE)?.substringAfterLast('$'),
                n.publicVersion?.extras?.getString(Notification.EXTRA_TITLE), shadowOf(n.contentIntent).savedIntent.dataString,
            ).joinToString(" | ")
        }

    fun launcherIntent(): Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!

    fun shareIntent(text: String): Intent =
        Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)

    /** Starts the activity that the manifest resolves [intent] to (or its explicit component). */
    @Suppress("UNCHECKED_CAST")
    fun launch(intent: Intent): ActivityController<Activity> {
        val name = intent.component?.className
            ?: app.packageManager.resolveActivity(intent, 0)!!.activityInfo.name
        return Robolectric.buildActivity(Class.forName(name) as Class<Activity>, intent).setup()
    }

    /** Waits until WorkManager has no work left to run now; returns every request it knows of. */
    fun awaitWork(): List<WorkInfo> {
        val workManager = WorkManager.getInstance(app)
        val deadline = System.currentTimeMillis() + 30_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            val all = workManager.getWorkInfos(WorkQuery.fromStates(*WorkInfo.State.values())).get()
            val open = all.any { it.state == WorkInfo.State.RUNNING || (it.state == WorkInfo.State.ENQUEUED && it.runAttemptCount == 0) }
            if (!open || System.currentTimeMillis() > deadline) return all
            Thread.sleep(20)
        }
    }

    /** The module the JS bridge would find under "PushBridge" among those the application's host built. */
    fun pushBridge(): PushBridgeModule =
        (app as ReactApplication).reactNativeHost.reactContext.getNativeModule("PushBridge") as PushBridgeModule
}

/** The JS side of a @ReactMethod call: keeps how the promise was settled. */
class RecordingPromise : Promise {
    var settled = false
    var value: Any? = null
    var code: String? = null

    override fun resolve(value: Any?) { settled = true; this.value = value }
    override fun reject(code: String, message: String?) { settled = true; this.code = code }
    override fun reject(code: String, message: String?, throwable: Throwable?) = reject(code, message)

    override fun toString() = if (!settled) "pending" else if (code != null) "rejected $code" else "resolved $value"
}
