/*
 * Background job that takes a queued push payload and hands it to PushWakeHandler, then maps the
 * handler's answer onto WorkManager's retry or success.
 */
package com.privenex.geechat.push

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

class MessageWorker(
    context: Context,
    params: WorkerParameters
) : Worker(context, params) {

    override fun doWork(): Result {
        // Work queued without the payload fails at once and is not retried.
        val content = inputData.getByteArray(KEY_CONTENT) ?: return Result.failure()
        val decrypted = inputData.getBoolean(KEY_DECRYPTED, false)
        // The handler asks for a retry only on a network error.
        return if (PushWakeHandler.handleMessage(applicationContext, decrypted, content)) {
            Result.retry()
        } else {
            Result.success()
        }
    }

    companion object {
        const val KEY_DECRYPTED = "decrypted"
        const val KEY_CONTENT = "content"
    }
}
