/*
 * Reports a push open to the site by posting push_campaign_id and message_id from the worker's
 * input data to api/push/open/. With no internet connection it asks for a retry without sending
 * anything. Otherwise the request's listeners set a WorkOutcome: a parsed response with success
 * true gives success, while a false flag or an unparsable body gives failure, and a transport
 * failure gives retry. A retry becomes a failure once the attempt cap is reached, and the outcome
 * is mapped to a WorkManager Result on return.
 */
package com.selrimex.peldalor.android.services

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.selrimex.peldalor.android.api.Api
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.selrimex.peldalor.android.api.models.PushOpenModel
import com.selrimex.peldalor.android.helpers.Utils
import kotlinx.coroutines.runBlocking
import org.json.JSONException
import logging.Logger

class PushOpenWorker(
    context: Context,
    params: WorkerParameters,
) : Worker(context, params) {
    companion object {
        private const val PUSH_OPEN_MANAGER_MAX_ATTEMPTS = 4
    }

    override fun doWork(): Result {
        val messageId = inputData.getString("messageId")
        val pushCampaignId = inputData.getString("pushCampaignId")

        Logger.tag("PUSH_OPEN_WORK")
        Logger.debug(
            """
            |start task
            |message_id $messageId
            |push_campaign_id $pushCampaignId
            |runAttemptCount $runAttemptCount
            |
            """.trimMargin()
        )

        // Starts as failure; each branch below may overwrite it.
        var result: WorkOutcome = WorkOutcome.FAILURE

        if (Utils.isInternetConnected(applicationContext)) {
            // Either value is null when its key is absent from the input data.
            val params = listOf(
                "push_campaign_id" to pushCampaignId,
                "message_id" to messageId,
            )

            val request = Api.Site(Api.Site.METHOD("api/push/open/")).postRequest(params)

            request.setOnSuccessListener {
                Logger.tag("PUSH_OPEN_WORK")

                // Both parse errors yield failure rather than retry, so a malformed response is
                // not requested again.
                result = try {
                    val data = it.obj().toString()
                    val pushOpenModel = Gson().fromJson(data, PushOpenModel::class.java)
                    Logger.info("request success ${pushOpenModel.success}")
                    if (pushOpenModel.success) WorkOutcome.SUCCESS else WorkOutcome.FAILURE
                } catch (e: JsonSyntaxException) {
                    Logger.error(
                        e,
                        e.message ?: "JsonSyntaxException push_open request"
                    )
                    WorkOutcome.FAILURE
                } catch (e: JSONException) {
                    Logger.error(
                        e,
                        e.message ?: "JSONException push_open request"
                    )
                    WorkOutcome.FAILURE
                }
            }

            request.setOnFailureListener {
                Logger.tag("PUSH_OPEN_WORK")
                Logger.warning(
                    """
                    |request failure
                    |reason: ${it.message}
                    |
                    """.trimMargin()
                )
                result = WorkOutcome.RETRY
            }

            runBlocking {
                request.runAsync()
            }
        } else {
            result = WorkOutcome.RETRY
        }


        // на последней попытке больше не повторяем
        if (runAttemptCount == PUSH_OPEN_MANAGER_MAX_ATTEMPTS
            && result == WorkOutcome.RETRY) {
            result = WorkOutcome.FAILURE
        }

        Logger.tag("PUSH_OPEN_WORK")
        Logger.debug("result ${result.name}")

        return result.value
    }

    /**
     * Lets the outcome be compared by enum identity and logged by name; value creates the matching
     * Result once per constant.
     */
    private enum class WorkOutcome {
        SUCCESS, RETRY, FAILURE;

        val value: Result by lazy {
            when (this) {
                SUCCESS -> Result.success()
                RETRY -> Result.retry()
                FAILURE -> Result.failure()
            }
        }
    }
}
