/*
 * Receives Firebase Cloud Messaging callbacks and hands them to a CloudMessagingHandler built in
 * onCreate. Refreshed tokens go to updateToken, and messages with a data payload go to
 * showNotification together with their id.
 */
package com.selrimex.android.services

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.selrimex.peldalor.android.services.CloudMessagingHandler
import logging.Logger as AppLogger

class CloudMessagingService : FirebaseMessagingService() {
    /**
     * Set in onCreate, which the service lifecycle calls before the token and message callbacks
     * that use it.
     */
    private lateinit var cloudMessagingHandler: CloudMessagingHandler

    override fun onCreate() {
        super.onCreate()

        cloudMessagingHandler = CloudMessagingHandler(baseContext)
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        AppLogger.tag("FCM_TOKEN_REFRESH")
        AppLogger.debug("new firebase token: $token")
        cloudMessagingHandler.updateToken(token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val messageId = message.messageId
        val messageData = message.data

        AppLogger.tag("FCM_NEW_MESSAGE")
        AppLogger.debug(
            """
            |id: $messageId
            |data: $messageData
            |
            """.trimMargin()
        )

        // A message with an empty data map shows nothing and is only logged as a warning.
        if (messageData.isNotEmpty()) {
            cloudMessagingHandler.showNotification(messageId, messageData)
        } else {
            AppLogger.tag("FCM_NEW_MESSAGE")
            AppLogger.warning("message data is empty")
        }
    }
}
