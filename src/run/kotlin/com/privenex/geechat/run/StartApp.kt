package com.privenex.geechat.run

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app in Robolectric the way Android does: README's start command.
 * `-Dshare=TEXT` launches with a text/plain share instead of the launcher intent.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val share = System.getProperty("share")
        val activity = AppHost.launch(if (share != null) AppHost.shareIntent(share) else AppHost.launcherIntent()).get()
        println("application: ${activity.application.javaClass.name}")
        println("activity: ${activity.javaClass.name}")
        println("PushBridge module: ${AppHost.pushBridge().name}")
        println("intent: action=${activity.intent.action} data=${activity.intent.data}")
    }
}
