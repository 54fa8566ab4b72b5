/*
 * Robolectric tests for the launch path. The launcher and share intents resolve to MainActivity,
 * and a usable text share is rewritten into a share deep link while other shares are kept. Back
 * finishes the activity.
 */
package com.privenex.geechat

import android.content.Intent
import com.privenex.geechat.run.AppHost
import expo.modules.ReactActivityDelegateWrapper
import expo.modules.splashscreen.SplashScreenManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun launcherStartsMainActivityWithSplashDelegateAndPushBridge() {
        val activity = AppHost.launch(AppHost.launcherIntent()).get() as MainActivity
        assertTrue(activity.application is MainApplication)
        assertTrue(SplashScreenManager.registeredActivity === activity)
        assertTrue(activity.reactActivityDelegate is ReactActivityDelegateWrapper)
        assertEquals("PushBridge", AppHost.pushBridge().name)
    }

    @Test
    fun coldShareBecomesTrimmedClampedDeepLink() {
        // Two leading spaces, MAX_TEXT + 5 letters and one trailing space: trimming leaves
        // MAX_TEXT + 5 letters, and the clamp cuts the five extra.
        val text = "  " + "a".repeat(ShareIntent.MAX_TEXT + 5) + " "
        val intent = AppHost.launch(AppHost.shareIntent(text)).get().intent
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("geechat", intent.data!!.scheme)
        assertEquals("share", intent.data!!.host)
        assertEquals("a".repeat(ShareIntent.MAX_TEXT), intent.data!!.getQueryParameter("text"))
        // The rewritten intent no longer carries the original shared-text extra.
        assertNull(intent.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun warmShareArrivesThroughOnNewIntent() {
        val controller = AppHost.launch(AppHost.launcherIntent())
        // Delivers the share to the activity that is already running, as a second share would
        // while the app is open.
        controller.newIntent(AppHost.shareIntent("hello"))
        assertEquals("geechat://share?text=hello", controller.get().intent.dataString)
    }

    @Test
    fun blankOrNonTextSharesAreLeftAsTheyCame() {
        val blank = AppHost.launch(AppHost.shareIntent("   ")).get().intent
        assertEquals(Intent.ACTION_SEND, blank.action)
        assertEquals("   ", blank.getStringExtra(Intent.EXTRA_TEXT))

        // Named explicitly, so launch starts MainActivity without manifest resolution; it shows
        // that a non-text type is kept even with a text extra.
        val image = Intent(Intent.ACTION_SEND).setClassName(AppHost.app, MainActivity::class.java.name)
            .setType("image/png").putExtra(Intent.EXTRA_TEXT, "caption")
        val kept = AppHost.launch(image).get().intent
        assertEquals(Intent.ACTION_SEND, kept.action)
        assertNull(kept.data)
    }

    @Test
    fun backFinishesTheActivityOnSdk35() {
        val activity = AppHost.launch(AppHost.launcherIntent()).get()
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
