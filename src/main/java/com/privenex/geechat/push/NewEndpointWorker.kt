/*
 * Background job that passes a new push endpoint and its two key strings to PushWakeHandler, so
 * each server can learn of it.
 */
package com.privenex.geechat.push

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

class NewEndpointWorker(
    context: Context,
    params: WorkerParameters
) : Worker(context, params) {

    override fun doWork(): Result {
        // All three inputs are required; if any one is missing, the work fails before the handler
        // is called.
        val endpoint = inputData.getString(KEY_ENDPOINT) ?: return Result.failure()
        val p256dh = inputData.getString(KEY_P256DH) ?: return Result.failure()
        val auth = inputData.getString(KEY_AUTH) ?: return Result.failure()
        // The handler logs its own per-server errors, so this always succeeds.
        PushWakeHandler.handleNewEndpoint(applicationContext, endpoint, p256dh, auth)
        return Result.success()
    }

    companion object {
        const val KEY_ENDPOINT = "endpoint"
        const val KEY_P256DH = "p256dh"
        const val KEY_AUTH = "auth"
    }
}
