/*
 * Runs as a WorkManager job that posts one request to the site API, forwarding the optional cookie
 * from the input data as a Cookie header. The request's success and failure listeners overwrite a
 * local result that starts as failure. The worker returns that result after applying a retry cap.
 */
package com.selrimex.android.push

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.selrimex.peldalor.android.api.Api
import kotlinx.coroutines.runBlocking
import logging.Logger as AppLogger

class PushTokenManagerWorker(
    context: Context,
    params: WorkerParameters,
) : Worker(context, params) {
    companion object {
        private const val TOKEN_MANAGER_MAX_ATTEMPTS = 5
    }

    override fun doWork(): Result {
        // Stays failure unless one of the listeners below reassigns it.
        var result = Result.failure()

        val cookie = this.inputData.getString("cookie_worker_tag")

        AppLogger.tag("TOKEN_MANAGER")
        AppLogger.debug(
            """
            |start task send token
            |cookie ${cookie?.let { "***" }}
            |runAttemptCount $runAttemptCount
            |
            """.trimMargin()
        )

        val request = Api.Site(Api.Site.METHOD("")).postRequest()

        cookie?.let {
            request.appendHeader("Cookie", cookie)
        }

        request.setOnSuccessListener {
            result = Result.success()
            AppLogger.info("Request to site success: $it")
        }

        request.setOnFailureListener {
            result = Result.retry()
            AppLogger.info("Request to site failure: $it")
        }

        runBlocking {
            request.runAsync()
        }

        // на последней попытке больше не повторяем
        if (runAttemptCount == TOKEN_MANAGER_MAX_ATTEMPTS
            && result == Result.retry()) {
            result = Result.failure()
        }

        AppLogger.tag("TOKEN_MANAGER")
        AppLogger.debug("result $result")

        return result
    }
}
