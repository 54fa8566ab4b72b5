/*
 * Robolectric tests for the PushBridge module as JS would call it, each on a fresh device. They
 * cover registering through the distributor picker or directly, unregistering, refreshing, listing
 * distributors and reading the stored push status.
 */
package com.privenex.geechat.push

import android.app.Activity
import com.facebook.react.bridge.Promise
import com.privenex.geechat.run.AppHost
import com.privenex.geechat.run.Distributor
import com.privenex.geechat.run.RecordingPromise
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.unifiedpush.android.connector.UnifiedPush

@RunWith(RobolectricTestRunner::class)
class PushBridgeModuleTest {
    /**
     * A getter, so each use reads the application of the test now running.
     */
    private val app get() = AppHost.app

    @Before
    fun device() = AppHost.freshDevice()

    /**
     * Returns the promise after the call, whether settled or still pending, for the assertions.
     */
    private fun call(method: (Promise) -> Unit) = RecordingPromise().also(method)

    /**
     * Leaves the first registerPush waiting on the picker the module has just started; its promise
     * stays unsettled until answerPicker delivers a result.
     */
    private fun openPicker(): Pair<Activity, RecordingPromise> {
        Distributor.install()
        val activity = AppHost.launch(AppHost.launcherIntent()).get()
        val promise = call(AppHost.pushBridge()::registerPush)
        assertFalse(promise.settled)
        return activity to promise
    }

    /**
     * Consumes the picker launch and feeds its result back to the activity as the picker would; it
     * assumes a picker was started.
     */
    private fun Activity.answerPicker(resultCode: Int, data: android.content.Intent?) {
        val picker = shadowOf(this).nextStartedActivityForResult
        shadowOf(this).receiveResult(picker.intent, resultCode, data)
    }

    @Test
    fun registerPushPicksThenRegistersDirectlyWithTheAcknowledgedDistributor() {
        val (activity, first) = openPicker()
        activity.answerPicker(Activity.RESULT_OK, Distributor.pickedResult())
        assertEquals("resolved null", first.toString())
        assertEquals(1, Distributor.registers().size)

        // Once the distributor answers and is acknowledged, a second registerPush resolves without
        // a picker and sends the second REGISTER straight to it.
        Distributor.answer("https://push.example.org/ep/1")
        val second = call(AppHost.pushBridge()::registerPush)
        assertEquals("resolved null", second.toString())
        assertNull(shadowOf(activity).nextStartedActivityForResult)
        assertEquals(2, Distributor.registers().size)
    }

    @Test
    fun pickerLeftWithoutChoiceRejectsAndASecondCallWhileOpenIsRefused() {
        val (activity, first) = openPicker()
        // While the picker is open, a second call is refused at once, and cancelling then rejects
        // the first call without any REGISTER.
        assertEquals("rejected already_pending", call(AppHost.pushBridge()::registerPush).toString())
        activity.answerPicker(Activity.RESULT_CANCELED, null)
        assertEquals("rejected no_distributor_selected", first.toString())
        assertTrue(Distributor.registers().isEmpty())
    }

    @Test
    fun registerPushWithoutPickerOrActivityRejects() {
        // No activity has been launched yet, so nothing can host the picker; after launch, the
        // fresh device still has no distributor installed.
        assertEquals("rejected no_activity", call(AppHost.pushBridge()::registerPush).toString())
        AppHost.launch(AppHost.launcherIntent())
        assertEquals("rejected no_distributor", call(AppHost.pushBridge()::registerPush).toString())
    }

    @Test
    fun unregisterPushUnregistersAndRecordsNotRegistered() {
        Distributor.install()
        UnifiedPush.saveDistributor(app, Distributor.PACKAGE)
        PushStatusStore.setRegistered(app, "https://push.example.org/ep/1", "p256", "auth")
        // Unregistering clears both the recorded status and the saved distributor.
        assertEquals("resolved null", call(AppHost.pushBridge()::unregisterPush).toString())
        assertEquals(PushStatusStore.Status.NotRegistered, PushStatusStore.read(app))
        assertNull(UnifiedPush.getSavedDistributor(app))
    }

    @Test
    fun refreshRegistrationOnlyWithASavedInstalledDistributor() {
        Distributor.install()
        // Installed but never saved gives false. Saved and installed gives true and one REGISTER.
        // After uninstalling it gives false again, with no further REGISTER.
        assertEquals("resolved false", call(AppHost.pushBridge()::refreshRegistration).toString())
        UnifiedPush.saveDistributor(app, Distributor.PACKAGE)
        assertEquals("resolved true", call(AppHost.pushBridge()::refreshRegistration).toString())
        assertEquals(1, Distributor.registers().size)
        Distributor.uninstall()
        assertEquals("resolved false", call(AppHost.pushBridge()::refreshRegistration).toString())
        assertEquals(1, Distributor.registers().size)
    }

    @Test
    fun getDistributorsListsTheInstalledOnes() {
        // The fresh device has no distributor, so the list stays empty until one is installed.
        assertEquals("resolved []", call(AppHost.pushBridge()::getDistributors).toString())
        Distributor.install()
        assertEquals(listOf(Distributor.PACKAGE), call(AppHost.pushBridge()::getDistributors).value)
    }

    @Test
    fun getPushStatusReadsEachState() {
        Distributor.install()
        UnifiedPush.saveDistributor(app, Distributor.PACKAGE)
        PushStatusStore.setRegistered(app, "https://push.example.org/ep/1", "p256", "auth")
        // Each stored state maps to its own shape: endpoint and keys appear only when registered,
        // and a reason only when failed.
        assertEquals(
            mapOf("state" to "registered", "endpoint" to "https://push.example.org/ep/1", "p256dh" to "p256", "auth" to "auth"),
            call(AppHost.pushBridge()::getPushStatus).value,
        )
        PushStatusStore.setFailed(app, "NETWORK")
        assertEquals(mapOf("state" to "failed", "reason" to "NETWORK"), call(AppHost.pushBridge()::getPushStatus).value)
        PushStatusStore.setNotRegistered(app)
        assertEquals(mapOf("state" to "not_registered"), call(AppHost.pushBridge()::getPushStatus).value)
    }

    @Test
    fun registeredStatusWhoseDistributorIsGoneReadsAndStaysNotRegistered() {
        Distributor.install()
        UnifiedPush.saveDistributor(app, Distributor.PACKAGE)
        PushStatusStore.setRegistered(app, "https://push.example.org/ep/1", "p256", "auth")
        Distributor.uninstall()
        // Reading while the saved distributor is uninstalled reports not_registered and also
        // rewrites the store, so later reads agree.
        assertEquals(mapOf("state" to "not_registered"), call(AppHost.pushBridge()::getPushStatus).value)
        assertEquals(PushStatusStore.Status.NotRegistered, PushStatusStore.read(app))
    }
}
