/*
 * Runs as a WorkManager job that unregisters the endpoint passed under KEY_ENDPOINT through
 * PushWakeHandler; missing input fails the job.
 */
package com.privenex.geechat.push

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

class UnregisteredWorker(
    context: Context,
    params: WorkerParameters
) : Worker(context, params) {

    override fun doWork(): Result {
        // Without an endpoint there is nothing to unregister.
        val endpoint = inputData.getString(KEY_ENDPOINT) ?: return Result.failure()
        PushWakeHandler.handleUnregistered(applicationContext, endpoint)
        // Per-server errors are logged inside handleUnregistered, so the job still reports
        // success.
        return Result.success()
    }

    companion object {
        const val KEY_ENDPOINT = "endpoint"
    }
}
