package com.privenex.geechat.run

import android.app.PendingIntent
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import com.privenex.geechat.push.GeeChatPushService
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.unifiedpush.android.connector.PushService

/** Plays a UnifiedPush distributor app (another program): installed, picked in its link activity, answering REGISTER. */
object Distributor {
    const val PACKAGE = "org.example.distributor"
    private const val REGISTER = "org.unifiedpush.android.distributor.REGISTER"

    private val packageManager get() = shadowOf(AppHost.app.packageManager)
    private val receiver = ComponentName(PACKAGE, "$PACKAGE.RegisterReceiver")
    private val picker = ComponentName(PACKAGE, "$PACKAGE.LinkActivity")

    /** Installs the app with its REGISTER receiver and its `unifiedpush://link` picker activity. */
    fun install() {
        packageManager.installPackage(PackageInfo().apply {
            packageName = PACKAGE
            applicationInfo = ApplicationInfo().apply { packageName = PACKAGE }
        })
        packageManager.addReceiverIfNotPresent(receiver).exported = true
        packageManager.addIntentFilterForReceiver(receiver, IntentFilter(REGISTER))
        packageManager.addActivityIfNotPresent(picker).exported = true
        packageManager.addIntentFilterForActivity(picker, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("unifiedpush")
            addDataAuthority("link", null)
        })
    }

    fun uninstall() {
        packageManager.removeReceiver(receiver)
        packageManager.removeActivity(picker)
        packageManager.removePackage(PACKAGE)
    }

    /** The REGISTER broadcasts that reached it. */
    fun registers(): List<Intent> =
        shadowOf(AppHost.app).broadcastIntents.filter { it.action == REGISTER && it.`package` == PACKAGE }

    /** What its link activity hands back when the user picks it. */
    fun pickedResult(): Intent {
        val pi = PendingIntent.getBroadcast(AppHost.app, 0, Intent("picked"), PendingIntent.FLAG_IMMUTABLE)
        shadowOf(pi).setCreatorPackage(PACKAGE)
        return Intent().putExtra("pi", pi)
    }

    /** Answers the last REGISTER with an endpoint, which acknowledges the distributor to the connector. */
    fun answer(endpoint: String) {
        // Android's part: the connector's receiver binds the manifest's push service to hand on the endpoint.
        val service = Robolectric.setupService(GeeChatPushService::class.java)
        shadowOf(AppHost.app).setComponentNameAndServiceForBindService(
            ComponentName(AppHost.app, GeeChatPushService::class.java), service.onBind(Intent(PushService.ACTION_PUSH_EVENT)),
        )
        AppHost.app.sendBroadcast(
            Intent("org.unifiedpush.android.connector.NEW_ENDPOINT").setPackage(AppHost.app.packageName)
                .putExtra("token", registers().last().getStringExtra("token"))
                .putExtra("endpoint", endpoint)
                .putExtra("id", "1"),
        )
        shadowOf(Looper.getMainLooper()).idle()
    }
}
