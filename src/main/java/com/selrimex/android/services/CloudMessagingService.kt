package com.selrimex.android.services

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import messaging.CloudMessagingHandler
import logging.AppLogger

class CloudMessagingService : FirebaseMessagingService() {
    private lateinit var cloudMessagingHandler: CloudMessagingHandler

    override fun onCreate() {
        super.onCreate()

        // Created in onCreate because baseContext is only usable after the service is attached;
        // onNewToken and onMessageReceived depend on this lateinit field.
        cloudMessagingHandler = CloudMessagingHandler(baseContext)
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        AppLogger.setTag("FCM_TOKEN_REFRESH")
        AppLogger.debug("new firebase token: $token")
        cloudMessagingHandler.handleToken(token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val messageId = message.messageId
        val messageData = message.data

        AppLogger.setTag("FCM_NEW_MESSAGE")
        AppLogger.debug(
            """
            |id: $messageId
            |data: $messageData
            |
            """.trimMargin()
        )

        // Messages with no data payload are only logged and never reach the handler.
        if (messageData.isNotEmpty()) {
            cloudMessagingHandler.handleMessage(messageId, messageData)
        } else {
            AppLogger.setTag("FCM_NEW_MESSAGE")
            AppLogger.warning("message data is empty")
        }
    }
}
