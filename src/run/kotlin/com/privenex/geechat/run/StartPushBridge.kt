/*
 * Runnable scenario that launches the app on a fresh device and calls PushBridge methods by name.
 * It answers the distributor picker and the REGISTER broadcast as the user and the distributor
 * would.
 */
package com.privenex.geechat.run

import android.app.Activity
import com.facebook.react.bridge.Promise
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Plays the app's JavaScript against the PushBridge module that the launched app built: README's command.
 * `-Dcalls=registerPush,getPushStatus,…` in order; `-Ddistributor=false` installs no distributor app;
 * `-Dpick=false` makes the user leave the distributor picker without picking.
 */
@RunWith(RobolectricTestRunner::class)
class StartPushBridge {
    @Test
    fun start() {
        AppHost.freshDevice()
        if (System.getProperty("distributor") != "false") Distributor.install()
        val activity = AppHost.launch(AppHost.launcherIntent()).get()
        val bridge = AppHost.pushBridge()
        val calls = System.getProperty("calls", "registerPush,getPushStatus,getDistributors")
        for (call in calls.split(",")) {
            val promise = RecordingPromise()
            // Reflection finds only a public method that takes a single Promise, so any other name
            // in the list throws.
            bridge.javaClass.getMethod(call, Promise::class.java).invoke(bridge, promise)
            // Reading the started-for-result activity consumes it, so a picker opened by one call
            // is answered only once.
            val picker = shadowOf(activity).nextStartedActivityForResult
            if (picker != null) {
                val picked = System.getProperty("pick") != "false"
                println("distributor picker opened; the user ${if (picked) "picks" else "leaves"} it")
                shadowOf(activity).receiveResult(
                    picker.intent,
                    if (picked) Activity.RESULT_OK else Activity.RESULT_CANCELED,
                    if (picked) Distributor.pickedResult() else null,
                )
            }
            println("$call: $promise (REGISTER broadcasts so far: ${Distributor.registers().size})")
            // Answers only after a registerPush that was not rejected and only once some REGISTER
            // exists. The answer carries the last REGISTER's token, and the endpoint work is then
            // waited out.
            if (call == "registerPush" && promise.code == null && Distributor.registers().isNotEmpty()) {
                Distributor.answer("https://push.example.org/ep/1")
                AppHost.awaitWork()
            }
        }
    }
}
