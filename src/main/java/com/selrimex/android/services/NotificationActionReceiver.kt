/*
 * Handles a broadcast carrying a notificationGroup extra. When that group has at most one
 * notification left, it cancels the notification whose id is the group name's hashCode.
 */
package com.selrimex.android.services

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.selrimex.peldalor.android.helpers.Utils

class NotificationActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val notificationGroup = intent.getStringExtra("notificationGroup")

        // Without the extra, nothing happens.
        notificationGroup?.let {
            // если в группе не больше одного уведомления, то удаляем группировку
            if (Utils.countGroupNotifications(context, notificationGroup) <= 1) {
                Utils.cancelNotification(context, notificationGroup.hashCode())
            }
        }
    }
}
