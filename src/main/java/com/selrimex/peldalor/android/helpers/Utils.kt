/*
 * Stateless helpers for notifications, system bar sizes, runtime permissions, network checks and a
 * margin adjustment, working through system services or the resources passed in. The permission
 * helpers handle a null context or activity leniently. With null, hasPermission reports the
 * permission as granted, requestPermissions does nothing, and shouldShowRationale reports false.
 */
package com.selrimex.peldalor.android.helpers

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Resources
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

object Utils {

    fun cancelNotification(context: Context, notificationId: Int) {
        val notificationManager = ContextCompat.getSystemService(context, NotificationManager::class.java)
        // If the service lookup returns null, nothing is cancelled and no error is raised.
        notificationManager?.cancel(notificationId)
    }

    fun countGroupNotifications(context: Context, groupId: String): Int {
        var count = 0
        val notificationManager = ContextCompat.getSystemService(context, NotificationManager::class.java)
        // substringAfter returns the whole key when "g:" is absent, so such keys are compared in
        // full; for example, "0|pkg|g:orders" yields "orders".
        notificationManager?.activeNotifications?.forEach { notification ->
            // The group id follows the "g:" marker in the notification's group key
            if (notification.groupKey.substringAfter("g:") == groupId) {
                count++
            }
        }
        return count
    }

    fun getNavigationBarHeight(resources: Resources): Int {
        // getIdentifier returns 0 for an unknown name, so a result of 0 here means the height is
        // unavailable.
        val identifier = resources.getIdentifier("navigation_bar_height", "dimen", "android")
        return if (identifier > 0) {
            resources.getDimensionPixelSize(identifier)
        } else 0
    }

    fun getStatusBarHeight(resources: Resources): Int {
        var statusBarHeight = 0
        val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
        if (resourceId > 0) {
            statusBarHeight = resources.getDimensionPixelSize(resourceId)
        }
        return statusBarHeight
    }

    fun hasPermission(context: Context?, permission: String): Boolean {
        // A null context counts as granted.
        return if (context != null) {
            (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED)
        } else true
    }

    fun hasPermissions(context: Context?, permissions: Array<String>): Boolean {
        // Stops at the first missing permission; an empty array returns true.
        for (permission in permissions) {
            if (!hasPermission(context, permission)) {
                return false
            }
        }
        return true
    }

    fun isInternetConnected(context: Context): Boolean {
        var result = false
        val connectivityManager = ContextCompat.getSystemService(context, ConnectivityManager::class.java)
        // Returns false when there is no active network or no capabilities. Only the transport
        // type is checked, not whether the network actually reaches the internet. A network with
        // none of the three listed transports returns false.
        val network = connectivityManager?.activeNetwork
        val networkCapabilities = connectivityManager?.getNetworkCapabilities(network)
        if (networkCapabilities != null) {
            result = when {
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> true
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> true
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> true
                else -> false
            }
        }
        return result
    }
    fun requestPermissions(activity: Activity?, permissions: Array<String>, requestCode: Int) {
        activity?.let { ActivityCompat.requestPermissions(it, permissions, requestCode) }
    }
    fun shouldShowRationale(activity: Activity?, permission: String): Boolean {
        // A null activity gives false.
        return activity?.let {
            ActivityCompat.shouldShowRequestPermissionRationale(it, permission)
        } ?: false
    }

    fun shouldShowRationale(activity: Activity?, permissions: Array<String>): Boolean {
        // True as soon as any permission needs a rationale; an empty array returns false.
        for (permission in permissions) {
            if (shouldShowRationale(activity, permission)) {
                return true
            }
        }
        return false
    }

    fun updateImageViewBottomMargin(imageView: ImageView) {
        val statusBarHeight = getStatusBarHeight(imageView.resources)
        // The cast throws unless the layout params are MarginLayoutParams.
        val layoutParams = (imageView.layoutParams as ViewGroup.MarginLayoutParams)
        // Adds to the current margin rather than setting it, so each call stacks: a 16 px margin
        // with a 24 px bar becomes 40, then 64 on a second call.
        layoutParams.bottomMargin += statusBarHeight
    }

}
