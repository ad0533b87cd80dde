package com.selrimex.peldalor.android

import android.app.NotificationChannelGroup
import android.app.NotificationManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNotificationManager

/**
 * Android's notification service answers a channel group lookup for no group with null; the
 * Robolectric shadow throws there instead, so this host-side shadow answers as Android does.
 */
@Implements(NotificationManager::class)
class HostNotificationManager : ShadowNotificationManager() {
    @Implementation
    override fun getNotificationChannelGroup(id: String?): NotificationChannelGroup? =
        id?.let { super.getNotificationChannelGroup(it) }
}
