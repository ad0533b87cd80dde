package com.selrimex.peldalor.android.services

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import logging.Logger

/**
 * Service receiving of push notifications
 */
class CloudMessagingService : FirebaseMessagingService() {
    private lateinit var cloudMessagingHandler: CloudMessagingHandler
    override fun onCreate() {
        super.onCreate()
        // baseContext is only usable after super.onCreate(), so the handler cannot be built at
        // construction.
        cloudMessagingHandler = CloudMessagingHandler(baseContext)
    }

    /** Fired an event when a new push arrives. */
    override fun onMessageReceived(message: RemoteMessage) {
        val messageId = message.messageId
        val messageData = message.data

        Logger.tag("FCM_NEW_MESSAGE").debug(
            """
            |id: $messageId
            |data: $messageData
            |""".trimMargin()
        )

        // Messages without a data payload are not shown by this service.
        if (messageData.isNotEmpty()) {
            cloudMessagingHandler.showNotification(messageId, messageData)
        } else {
            Logger.tag("FCM_NEW_MESSAGE").warning("message data is empty")
        }
    }

    /**
     * The method is called if a new token appears on the device.
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)

        Logger.tag("FCM_TOKEN_REFRESH").debug("new firebase token received")

        cloudMessagingHandler.updateToken(token)
    }
}
