package com.privenex.geechat.push

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import org.unifiedpush.android.connector.LinkActivityHelper
import org.unifiedpush.android.connector.UnifiedPush

/**
 * Exposes UnifiedPush registration to the React Native layer.
 *
 * - registerPush() uses the current or default distributor if there is one and registers against it; otherwise it
 *   opens the distributor link activity so the user can pick one, and registers once a distributor was selected.
 * - unregisterPush() unregisters and records the not-registered status.
 * - refreshRegistration() re-registers only when a saved distributor is still installed.
 */
class PushBridgeModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext),
    ActivityEventListener {

    private var pendingLinkHelper: LinkActivityHelper? = null
    /**
     * Only one picker result can be pending. onActivityResult settles this promise and clears it.
     */
    private var pendingPromise: Promise? = null

    init {
        // Registered for the module's lifetime so the distributor picker's result reaches
        // onActivityResult.
        reactContext.addActivityEventListener(this)
    }

    override fun getName(): String = "PushBridge"

    @ReactMethod
    fun registerPush(promise: Promise) {
        // A second call while the picker is open is rejected, so the first promise is not
        // overwritten and left unsettled.
        if (pendingPromise != null) {
            promise.reject("already_pending", "A distributor picker is already in progress")
            return
        }

        val ctx = reactApplicationContext

        // If a distributor is available, register against it right away; otherwise let the user pick one
        // and finish in onActivityResult.
        UnifiedPush.tryUseCurrentOrDefaultDistributor(ctx) { hasDistributor ->
            if (hasDistributor) {
                UnifiedPush.register(ctx)
                promise.resolve(null)
            } else {
                val activity = reactApplicationContext.currentActivity
                if (activity == null) {
                    promise.reject("no_activity", "No current activity to pick a distributor")
                    return@tryUseCurrentOrDefaultDistributor
                }
                val helper = LinkActivityHelper(activity)
                // A false return means no picker could be started, so nothing is stored as
                // pending.
                if (helper.startLinkActivityForResult()) {
                    pendingLinkHelper = helper
                    pendingPromise = promise
                } else {
                    promise.reject("no_distributor", "No UnifiedPush distributor is installed")
                }
            }
        }
    }

    @ReactMethod
    fun unregisterPush(promise: Promise) {
        val ctx = reactApplicationContext
        UnifiedPush.unregister(ctx)
        // The status is recorded as not registered right after unregister, without waiting for any
        // callback.
        PushStatusStore.setNotRegistered(ctx)
        promise.resolve(null)
    }

    /**
     * Re-registers against the currently-saved distributor iff one is saved AND still installed, without prompting
     * and without switching the distributor (a thin wrapper over `UnifiedPush.register`). Resolves `true` when it
     * re-registered, `false` when there is no usable saved distributor (in which case the native `register` is not
     * called).
     */
    @ReactMethod
    fun refreshRegistration(promise: Promise) {
        val ctx = reactApplicationContext
        // Never prompts. With no saved or installed distributor this resolves false without
        // calling register.
        if (!hasUsableDistributor(ctx)) {
            promise.resolve(false)
            return
        }
        try {
            UnifiedPush.register(ctx)
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("register_failed", e.message, e)
        }
    }

    @ReactMethod
    fun getDistributors(promise: Promise) {
        val ctx = reactApplicationContext
        val result = Arguments.createArray()
        UnifiedPush.getDistributors(ctx).forEach { result.pushString(it) }
        promise.resolve(result)
    }

    /**
     * True iff a saved distributor is recorded AND that package is currently installed. A saved-but-uninstalled
     * distributor cannot deliver; with nothing saved this short-circuits to false.
     */
    private fun hasUsableDistributor(ctx: Context): Boolean {
        // A null saved distributor short-circuits to false before the installed list is queried.
        val saved = UnifiedPush.getSavedDistributor(ctx) ?: return false
        return UnifiedPush.getDistributors(ctx).contains(saved)
    }

    /**
     * The status shown in the UI. The persisted status can outlive the distributor it was obtained from, so when we
     * believe we're registered but there's no usable distributor, flip the persisted status to not-registered and
     * report that, keeping every status read consistent.
     */
    private fun liveStatus(ctx: Context): PushStatusStore.Status {
        val status = PushStatusStore.read(ctx)
        if (status is PushStatusStore.Status.Registered && !hasUsableDistributor(ctx)) {
            // Writes on read, so the stale Registered state is cleared for every later read as
            // well.
            PushStatusStore.setNotRegistered(ctx)
            return PushStatusStore.Status.NotRegistered
        }
        return status
    }

    /**
     * Current push registration status, so the UI can show whether the install found a distributor:
     * `{ state: 'registered', endpoint, p256dh, auth }` once a distributor handed us an endpoint and keys,
     * `{ state: 'failed', reason }` when registration failed, or `{ state: 'not_registered' }` otherwise
     * (including after its distributor was removed).
     */
    @ReactMethod
    fun getPushStatus(promise: Promise) {
        val map = Arguments.createMap()
        when (val status = liveStatus(reactApplicationContext)) {
            is PushStatusStore.Status.Registered -> {
                map.putString("state", "registered")
                map.putString("endpoint", status.endpoint)
                map.putString("p256dh", status.p256dh)
                map.putString("auth", status.auth)
            }
            is PushStatusStore.Status.Failed -> {
                map.putString("state", "failed")
                map.putString("reason", status.reason)
            }
            is PushStatusStore.Status.NotRegistered -> map.putString("state", "not_registered")
        }
        promise.resolve(map)
    }

    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        // Results arriving with no picker pending are ignored.
        val helper = pendingLinkHelper ?: return
        val promise = pendingPromise
        // Pending state is cleared before settling, so a new registerPush can start even if the
        // result is a rejection.
        pendingLinkHelper = null
        pendingPromise = null

        // Registration happens only when the helper reports the result as a selected distributor.
        if (helper.onLinkActivityResult(requestCode, resultCode, data)) {
            UnifiedPush.register(reactApplicationContext)
            promise?.resolve(null)
        } else {
            promise?.reject("no_distributor_selected", "No distributor was selected")
        }
    }

    /**
     * Required by ActivityEventListener; new intents are not handled here.
     */
    override fun onNewIntent(intent: Intent) {}
}
