/*
 * Turns UnifiedPush callbacks into push-status updates or expedited one-time WorkManager jobs that
 * carry the callback's data as input. A new endpoint passes its URL and keys to NewEndpointWorker.
 * Unregistration hands the last registered endpoint to UnregisteredWorker. Accepted messages pass
 * their content to MessageWorker, so the callbacks themselves do little beyond checks and store
 * writes.
 */
package com.privenex.geechat.push

import android.util.Log
import androidx.work.OneTimeWorkRequest
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import androidx.work.workDataOf
import org.unifiedpush.android.connector.FailedReason
import org.unifiedpush.android.connector.PushService
import org.unifiedpush.android.connector.data.PushEndpoint
import org.unifiedpush.android.connector.data.PushMessage

private const val TAG = "GeeChatPushService"

/**
 * Upper bound on an inbound push message's content size in bytes. Anything
 * larger is dropped.
 */
private const val MAX_WAKE_BYTES = 4096

/**
 * UnifiedPush receiver. Each callback stages its work into WorkManager as an
 * expedited one-time request and returns.
 */
class GeeChatPushService : PushService() {

    override fun onNewEndpoint(endpoint: PushEndpoint, instance: String) {
        val keys = endpoint.pubKeySet
        // Without a pubKeySet there are no pubKey and auth values to forward, so no work is queued
        // for this endpoint.
        if (keys == null) {
            Log.w(TAG, "onNewEndpoint: endpoint has no pubKeySet, cannot register")
            return
        }
        // With RUN_AS_NON_EXPEDITED_WORK_REQUEST, WorkManager runs the job as ordinary work once
        // the app's expedited quota is used up, rather than rejecting it.
        val request = OneTimeWorkRequest.Builder(NewEndpointWorker::class.java)
            .setInputData(
                workDataOf(
                    NewEndpointWorker.KEY_ENDPOINT to endpoint.url,
                    NewEndpointWorker.KEY_P256DH to keys.pubKey,
                    NewEndpointWorker.KEY_AUTH to keys.auth,
                ),
            )
            .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
            .build()
        WorkManager.getInstance(applicationContext).enqueue(request)
    }

    override fun onRegistrationFailed(reason: FailedReason, instance: String) {
        // The enum constant's name is stored as the failure reason.
        PushStatusStore.setFailed(applicationContext, reason.name)
    }

    override fun onUnregistered(instance: String) {
        // The endpoint must be read before setNotRegistered overwrites the status, or it could not
        // be passed on.
        val rawEndpoint = when (val current = PushStatusStore.read(applicationContext)) {
            is PushStatusStore.Status.Registered -> current.endpoint
            else -> null
        }
        PushStatusStore.setNotRegistered(applicationContext)
        // No work is queued when the prior status was not Registered.
        if (rawEndpoint != null) {
            val request = OneTimeWorkRequest.Builder(UnregisteredWorker::class.java)
                .setInputData(workDataOf(UnregisteredWorker.KEY_ENDPOINT to rawEndpoint))
                .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                .build()
            WorkManager.getInstance(applicationContext).enqueue(request)
        }
    }

    override fun onMessage(message: PushMessage, instance: String) {
        // Only decrypted messages within the size cap are handed to the worker.
        if (!message.decrypted || message.content.size > MAX_WAKE_BYTES) {
            Log.w(TAG, "onMessage: dropping an undecrypted or oversized message")
            return
        }
        // KEY_DECRYPTED is always true here, and content is at most 4096 bytes: a 4097-byte
        // payload was dropped above.
        val request = OneTimeWorkRequest.Builder(MessageWorker::class.java)
            .setInputData(
                workDataOf(
                    MessageWorker.KEY_DECRYPTED to message.decrypted,
                    MessageWorker.KEY_CONTENT to message.content,
                ),
            )
            .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
            .build()
        WorkManager.getInstance(applicationContext).enqueue(request)
    }
}
