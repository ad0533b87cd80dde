/*
 * Reports through a cookie whether a store update is available. checkForUpdate asks the app update
 * manager for update info, and on success the verdict from handleUpdateCheck is written by
 * saveUpdateFlagToCookie as a 30-day cookie on the shop site, where web content can read it.
 */
package com.selrimex.peldalor.android.services

import android.app.Activity
import android.webkit.CookieManager
import androidx.annotation.VisibleForTesting
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.model.UpdateAvailability
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object InAppUpdateManager : UpdateManager {

    private fun createCookieString(name: String, value: String, days: Int): String {
        // Expiry is now plus the given days in milliseconds; 30 days gives 30*24*60*60*1000 =
        // 2,592,000,000 ms, and the L keeps the final product in Long.
        val expires = System.currentTimeMillis() + (days * 24 * 60 * 60 * 1000L)
        // English day and month names plus the device's default time zone abbreviation give the
        // cookie's Expires date format.
        val dateFormat = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.ENGLISH)
        val expiresString = dateFormat.format(Date(expires))
        return "$name=$value" + "; Expires=$expiresString; Path=/;"
    }

    /**
     * Проверка обновления.
     * Возвращает true, если нужно обновиться.
     */
    private fun handleUpdateCheck(appUpdateInfo: AppUpdateInfo): Boolean {
        // An available update, or one the developer has already started, both count as needing an
        // update; every other state gives false.
        return when (appUpdateInfo.updateAvailability()) {
            UpdateAvailability.UPDATE_AVAILABLE -> true
            UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS -> true
            else -> false
        }
    }

    override fun checkForUpdate(activity: Activity): Boolean {
        val appUpdateManager = AppUpdateManagerFactory.create(activity.applicationContext)
        var update = false

        appUpdateManager.appUpdateInfo.addOnSuccessListener { appUpdateInfo ->
            update = handleUpdateCheck(appUpdateInfo)
            saveUpdateFlagToCookie(update)
        }

        return update
    }

    @VisibleForTesting
    internal fun saveUpdateFlagToCookie(update: Boolean) {
        val cookieManager = CookieManager.getInstance()
        val cookieString = createCookieString("update_available", update.toString(), 30)
        cookieManager.setCookie("https://m.shop.example", cookieString)
        // flush pushes the cookie to persistent storage instead of waiting for the next automatic
        // sync.
        cookieManager.flush()
    }
}
