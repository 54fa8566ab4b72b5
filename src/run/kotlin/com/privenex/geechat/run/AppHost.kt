package com.privenex.geechat.run

import android.app.Activity
import android.content.Intent
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.Promise
import com.privenex.geechat.push.PushBridgeModule
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController

/** Plays Android's part for the starts and tests: launches activities the way the manifest routes intents. */
object AppHost {
    val app get() = RuntimeEnvironment.getApplication()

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

    override fun toString() = if (code != null) "rejected $code" else "resolved $value"
}
