/*
 * Turns incoming push data maps into Android notifications and keeps push tokens in preferences,
 * cookies and push storage. showNotification either rebroadcasts a service event and stops, or
 * makes sure the channel exists, posts a per-channel group summary whose id is the group name's
 * hash, then posts the message notification built by createNotification. createNotification reads
 * the map after showNotification has stripped the channel keys, rewrites it when a unique key is
 * present, and serializes what is left into the tap intent. Dismissing a notification fires
 * NotificationActionReceiver with the group name so it can cancel the summary. The companion keeps
 * a current and a pending token in one private preferences file.
 */
package com.selrimex.peldalor.android.services

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.TaskStackBuilder
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.BitmapFactory
import android.media.RingtoneManager
import android.os.SystemClock
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import com.google.gson.Gson
import com.selrimex.peldalor.android.MainActivity
import com.selrimex.peldalor.android.R
import com.selrimex.peldalor.android.helpers.Const
import com.selrimex.peldalor.android.push.PushTokenManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import logging.Logger
import storage.PushStorage
import java.io.IOException
import java.net.URL

/**
 * Class for processing push messages from Firebase
 */
class CloudMessagingHandler(private val applicationContext: Context) {
    /** Show notification in Android */
    fun showNotification(messageId: String?, messageData: MutableMap<String, String>) {
        // A non-blank service event short-circuits everything: its raw string is rebroadcast under
        // the service-event action and no notification is posted; a blank value falls through to
        // normal handling.
        messageData[Const.NOTIFICATION_DATA_SERVICE_EVENT]?.let{serviceEventData->
            if (serviceEventData.isNotBlank()) {
                val serviceEvent = Intent(Const.INTENT_SERVICE_EVENT_ACTION)
                serviceEvent.putExtra(Const.INTENT_SERVICE_EVENT_DATA_KEY, serviceEventData)
                applicationContext.sendBroadcast(serviceEvent)
                return
            }
        }

        val title = messageData[Const.NOTIFICATION_DATA_TITLE_KEY]
        val message = messageData[Const.NOTIFICATION_DATA_TEXT_KEY]
        // A message needs at least a title or a text; with both null or blank it is only logged
        // and dropped.
        if (title.isNullOrBlank() && message.isNullOrBlank()) {
            Logger.tag("SHOW_NOTIFICATION").warning("Firebase message has no title and message")
        } else {
            val notificationManager = ContextCompat.getSystemService(
                applicationContext, NotificationManager::class.java
            )
            // If the system returns no NotificationManager, nothing is posted.
            notificationManager?.let {
                // Missing channel keys fall back to the default channel id and name from
                // resources, so every message lands in some channel.
                val channelId = messageData[Const.NOTIFICATION_DATA_CHANNEL_ID_KEY]
                    ?: applicationContext.getString(R.string.notification_default_channel_id)
                val channelName = messageData[Const.NOTIFICATION_DATA_CHANNEL_NAME_KEY]
                    ?: applicationContext.getString(R.string.notification_default_channel_name)
                val channelDescription =
                    messageData[Const.NOTIFICATION_DATA_CHANNEL_DESCRIPTION_KEY]
                // The channel keys are removed from the map in place, so createNotification does
                // not serialize them into the tap intent and the caller's map changes too.
                messageData.remove(Const.NOTIFICATION_DATA_CHANNEL_ID_KEY)
                messageData.remove(Const.NOTIFICATION_DATA_CHANNEL_NAME_KEY)
                messageData.remove(Const.NOTIFICATION_DATA_CHANNEL_DESCRIPTION_KEY)
                // All notifications of one channel share this group, e.g. channel "orders" gives
                // group "orders_group", whose hashCode is the summary id that
                // NotificationActionReceiver later cancels.
                val notificationGroup = "${channelId}_group"
                setupNotificationChannel(
                    notificationManager, channelId, channelName, channelDescription
                )
                // Recreating an existing channel does not raise an importance the user has
                // lowered, so the stored channel is read back; if the user switched it off, the
                // message is dropped before anything is posted.
                val notificationChannel = notificationManager.getNotificationChannel(channelId)
                if (notificationChannel.importance == NotificationManager.IMPORTANCE_NONE) {
                    return
                }
                val groupNotification = createGroupNotification(notificationGroup)
                // The summary is reposted under the same id for each message, so a group keeps a
                // single summary.
                notificationManager.notify(notificationGroup.hashCode(), groupNotification)
                val notification =
                    createNotification(messageId, messageData, channelId, notificationGroup)
                // Uptime in milliseconds cut to Int (its low 32 bits) gives each message its own
                // id, so new messages do not replace earlier ones.
                notificationManager.notify(SystemClock.uptimeMillis().toInt(), notification)
            }
        }
    }

    /** Create a group summary notification */
    private fun createGroupNotification(group: String): Notification {
        return NotificationCompat.Builder(
            applicationContext,
            applicationContext.getString(R.string.notification_service_channel_id)
        ).setSmallIcon(R.mipmap.ic_pizza)
            .setContentTitle(applicationContext.getString(R.string.app_name)).setGroup(group)
            .setGroupSummary(true).setAutoCancel(true).build()
    }

    /** Create notification */
    private fun createNotification(
        messageId: String?,
        messageData: MutableMap<String, String>,
        channelId: String,
        notificationGroup: String
    ): Notification {
        var title = messageData[Const.NOTIFICATION_DATA_TITLE_KEY]
        var message = messageData[Const.NOTIFICATION_DATA_TEXT_KEY]
        // Sound is opt-in: only the text "true", in any case, turns it on; a missing or other
        // value leaves it off.
        var hasSound = messageData[Const.NOTIFICATION_DATA_SOUND_KEY]?.toBoolean() ?: false
        var imageUrl = messageData[Const.NOTIFICATION_DATA_IMAGE_KEY]

        val pushCampaignId = messageData[Const.NOTIFICATION_DATA_PUSH_CAMPAIGN_ID]

        val uniqueKey = messageData[Const.MINDBOX_NOTIFICATION_DATA_UNIQUE_KEY]
        // A non-blank unique key switches to the alternate key set: the key is stored, title, text
        // and image are taken from the alternate keys (and may become null even if the standard
        // ones were set), and sound is forced on.
        if (!uniqueKey.isNullOrBlank()) {
            PushStorage.saveUniqueKey(applicationContext, uniqueKey)
            title = messageData[Const.MINDBOX_NOTIFICATION_DATA_TITLE_KEY]
            message = messageData[Const.MINDBOX_NOTIFICATION_DATA_TEXT_KEY]
            imageUrl = messageData[Const.MINDBOX_NOTIFICATION_DATA_IMAGE_KEY]

            // The alternate fields are removed so they do not travel in the serialized extras.
            messageData.remove(Const.MINDBOX_NOTIFICATION_DATA_TITLE_KEY)
            messageData.remove(Const.MINDBOX_NOTIFICATION_DATA_TEXT_KEY)
            messageData.remove(Const.MINDBOX_NOTIFICATION_DATA_IMAGE_KEY)

            // The map is rewritten as an open action, with the alternate URL copied into "url"
            // when present, for whatever reads the notification data later.
            messageData["type"] = "open"
            messageData[Const.MINDBOX_NOTIFICATION_DATA_URL_KEY]?.let {
                messageData["url"] = it
            }
            hasSound = true
        }

        val notificationOpenAction = Intent(applicationContext, MainActivity::class.java).apply {
            addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_SINGLE_TOP or
                        Intent.FLAG_ACTIVITY_NEW_TASK
            )
            // The whole remaining map goes out as one JSON string, with the ids as separate extras
            // beside it.
            putExtra(Const.INTENT_NOTIFICATION_DATA_KEY, Gson().toJson(messageData))
            putExtra("uniqueKey", uniqueKey)
            putExtra("isNotificationOpenAction", true)
            putExtra("messageId", messageId)
            putExtra("pushCampaignId", pushCampaignId)
        }
        val pendingIntent =
            TaskStackBuilder.create(applicationContext).run {
                addNextIntentWithParentStack(notificationOpenAction)
                // A fresh request code per notification keeps FLAG_UPDATE_CURRENT from overwriting
                // the extras of an earlier notification's PendingIntent that is still showing;
                // FLAG_IMMUTABLE stops other senders from altering it.
                getPendingIntent(
                    SystemClock.uptimeMillis().toInt(),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            }

        // The delete intent carries only the group name, which lets NotificationActionReceiver
        // decide whether the summary should go once this notification is dismissed.
        val intent = Intent(applicationContext, NotificationActionReceiver::class.java).apply {
            putExtra("notificationGroup", notificationGroup)
        }

        val pendingDeleteIntent = PendingIntent.getBroadcast(
            applicationContext,
            SystemClock.uptimeMillis().toInt(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // BigTextStyle shows the full text when expanded; an image applied later replaces this
        // style with a big picture.
        val notification =
            NotificationCompat.Builder(applicationContext, channelId).setSmallIcon(R.mipmap.ic_pizza)
                .setContentTitle(title).setContentText(message).setLargeIcon(
                    BitmapFactory.decodeResource(
                        applicationContext.resources, R.mipmap.ic_launcher
                    )
                ).setStyle(NotificationCompat.BigTextStyle().bigText(message))
                .setGroup(notificationGroup).setAutoCancel(true).setContentIntent(pendingIntent)
                .setDeleteIntent(pendingDeleteIntent)

        if (hasSound) {
            // On Android 8.0 and later the channel's own settings take precedence over these
            // builder sound, priority and vibration values.
            notification.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setDefaults(NotificationCompat.DEFAULT_VIBRATE)
        }

        if (!imageUrl.isNullOrBlank()) {
            applyImageUrl(notification, imageUrl)
        }

        return notification.build()
    }

    /** Create or update notification channel in Android */
    private fun setupNotificationChannel(
        notificationManager: NotificationManager,
        channelId: String,
        channelName: String,
        channelDescription: String?
    ) {
        // Define the importance of the notification channel
        val importance = NotificationManager.IMPORTANCE_HIGH

        // Create instance of NotificationChannel class
        val notificationChannel =
            NotificationChannel(channelId, channelName, importance).apply {
                // Enable lights and vibration for notifications posted to this channel
                enableLights(true)
                enableVibration(true)
                channelDescription?.let { description = channelDescription }
            }

        notificationManager.createNotificationChannel(notificationChannel)
    }

    /** Load image from url and set it as big picture of notification */
    fun applyImageUrl(builder: NotificationCompat.Builder, imageUrl: String): NotificationCompat.Builder? {
        // runBlocking makes the calling thread wait until the download on the IO dispatcher ends,
        // so the notification is built only after the image is fetched or has failed.
        return runBlocking {
            val url = URL(imageUrl)
            val bmp = withContext(Dispatchers.IO) {
                try {
                    // An IOException yields null, and decodeStream also returns null for data it
                    // cannot decode; in either case the builder keeps its text style.
                    url.openStream().use { BitmapFactory.decodeStream(it) }
                } catch (e: IOException) {
                    null
                }
            }
            // Returns the builder when a picture was set and null otherwise; createNotification
            // ignores the result because the builder is changed in place.
            bmp?.let { builder.setStyle(NotificationCompat.BigPictureStyle().bigPicture(it)) }
        }
    }

    /** update token cookie */
    fun updateToken(token: String) {
        val baseUrl = "https://m.shop.example/"
        // The token is written to the web cookie only when the cookie does not already hold it,
        // but it is saved to push storage on every call.
        if (!PushTokenManager.isExistInCookie(token, baseUrl)) {
            PushTokenManager.saveTokenFromPushService(baseUrl, token)
        }

        PushStorage.saveToken(applicationContext, token)
    }

    companion object {
        /** get current token */
        fun getCurrentToken(context: Context): String? {
            return getPrefs(context).getString(Const.FCM_PREFS_KEY_TOKEN, null)
        }

        /** get new token */
        fun getNewToken(context: Context): String? {
            return getPrefs(context).getString(Const.FCM_PREFS_KEY_NEW_TOKEN, null)
        }

        /** Set current token */
        fun setCurrentToken(context: Context, token: String) {
            // Promoting a token to current clears the pending new token in the same edit, so both
            // changes land together; edit applies by default, so the write reaches disk in the
            // background.
            getPrefs(context).edit {
                putString(Const.FCM_PREFS_KEY_TOKEN, token)
                remove(Const.FCM_PREFS_KEY_NEW_TOKEN)
            }
        }

        /** Remove current token */
        fun removeCurrentToken(context: Context) {
            getPrefs(context).edit {
                remove(Const.FCM_PREFS_KEY_TOKEN)
            }
        }

        /** Set new token */
        fun setNewToken(context: Context, token: String) {
            getPrefs(context).edit {
                putString(Const.FCM_PREFS_KEY_NEW_TOKEN, token)
            }
        }

        /** Remove new token */
        fun removeNewToken(context: Context) {
            getPrefs(context).edit {
                remove(Const.FCM_PREFS_KEY_NEW_TOKEN)
            }
        }

        /** Get pref service with push tokens */
        fun getPrefs(context: Context): SharedPreferences {
            // All token helpers share one private preferences file, always opened through the
            // application context.
            return context.applicationContext.getSharedPreferences(
                Const.FCM_PREFS_NAME, Context.MODE_PRIVATE
            )
        }
    }
}
