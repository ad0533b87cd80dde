/*
 * Runs as a WorkManager job that posts a site request carrying the queued cookie as its Cookie
 * header and maps the outcome onto a WorkManager result. doWork blocks on the request with
 * runBlocking and returns whatever the success or failure listener last set. A failure asks
 * WorkManager to retry until the attempt cap is reached.
 */
package com.selrimex.peldalor.android.push

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.selrimex.peldalor.android.api.Api
import kotlinx.coroutines.runBlocking
import logging.Logger

/**
 * Отсылает куки на указанный URI
 */
class PushTokenManagerWorker(context: Context, params: WorkerParameters):
    Worker(context, params) {
    override fun doWork(): Result {
        // Starts as failure, so if neither listener runs, the job ends as failed.
        var result = Result.failure()
        val cookie = inputData.getString(COOKIE_WORKER_TAG)

        Logger.tag("TOKEN_MANAGER")
        Logger.debug("""
            |start task send token
            |cookie $cookie
            |runAttemptCount $runAttemptCount
            |""".trimMargin()
        )

        val request = Api.Site(Api.Site.METHOD("")).postRequest()
        // A missing cookie still sends the request, only without a Cookie header.
        cookie?.let { request.appendHeader("Cookie", cookie) }

        request.setOnSuccessListener {
            result = Result.success()
            Logger.log("Request to site success: $it")
        }

        request.setOnFailureListener {
            result = Result.retry()
            Logger.log("Request to site failure: $it")
        }

        runBlocking { request.runAsync() }

        // При превышении количества попыток прекращаем повторы
        if (runAttemptCount==5 && result == Result.retry())
            // runAttemptCount starts at 0, so on the sixth run (count 5) a failed request ends the
            // job instead of retrying.
            result = Result.failure()

        Logger.tag("TOKEN_MANAGER")
        Logger.debug("result $result")

        return result
    }

    companion object {
        /**
         * The input-data key that sendCookieToSite writes the cookie under and doWork reads it
         * back from.
         */
        const val COOKIE_WORKER_TAG = "cookie_worker_tag"
    }
}
