/*
 * Handles the broadcast fired when a push notification is dismissed, and for intents flagged as
 * open actions it reopens MainActivity and queues a PushOpenWorker job. The group name set by the
 * delete intent of CloudMessagingHandler decides whether the group summary, posted under that
 * name's hash, is cancelled.
 */
package com.selrimex.peldalor.android.services

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import com.selrimex.peldalor.android.MainActivity
import com.selrimex.peldalor.android.helpers.Const
import com.selrimex.peldalor.android.helpers.Utils
import logging.Logger

/**
 * Class for processing notification actions
 */
class NotificationActionReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // remove group notification
        intent.let {
            val notificationGroup = it.getStringExtra("notificationGroup")
            notificationGroup?.let {
                val countNotification = Utils.countGroupNotifications(context, it)
                // A count of one or less means the dismissed notification was the last of its
                // group, so the summary posted under the group name's hashCode is cancelled too.
                if (countNotification <= 1) {
                    Utils.cancelNotification(context, it.hashCode())
                }
            }


            val isNotificationOpenAction = it.getBooleanExtra("isNotificationOpenAction", false)
            val messageData = it.getStringExtra("messageData")
            // The open path runs only when the open flag is true and a messageData string is
            // present; that string is passed to MainActivity unchanged.
            if (isNotificationOpenAction && messageData != null) {
                context.startActivity(
                    Intent(context, MainActivity::class.java).apply {
                        addFlags(
                            Intent.FLAG_ACTIVITY_CLEAR_TOP or
                                    Intent.FLAG_ACTIVITY_SINGLE_TOP or
                                    Intent.FLAG_ACTIVITY_NEW_TASK
                        )
                        putExtra(Const.INTENT_NOTIFICATION_DATA_KEY, messageData)
                    }
                )

                val messageId = it.getStringExtra("messageId")
                val campaignId = it.getStringExtra("pushCampaignId")

                // The worker is queued only when both the message id and the campaign id are
                // non-blank.
                if (!messageId.isNullOrBlank() && !campaignId.isNullOrBlank()) {
                    startOpenPushTask(context, messageId, campaignId)
                }
            }
        }

    }

    private fun startOpenPushTask(context: Context, messageId: String?, campaignId: String?) {

        // The job waits until the device has a network connection; its input keys match the intent
        // extras the ids came from.
        val constraints =
            Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

        val data = Data.Builder()
            .putString("messageId", messageId)
            .putString("pushCampaignId", campaignId)
            .build()

        val workRequest = OneTimeWorkRequestBuilder<PushOpenWorker>()
            .setInputData(data)
            .setConstraints(constraints)
            .build()

        Logger.tag("PUSH_OPEN_WORK").debug(
            """
            |enqueue task with data:
            |${data.keyValueMap}
            |""".trimMargin()
        )

        // enqueue is not unique work, so each open action adds its own job.
        WorkManager.getInstance(context).enqueue(workRequest)

    }
}
