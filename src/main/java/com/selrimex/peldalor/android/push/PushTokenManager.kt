/*
 * Keeps the push token as a cookie for a site URL in the WebView cookie store. getStartedToken
 * resolves the token in a fixed order: an existing cookie wins. Failing that, a token held in
 * CloudMessagingHandler preferences is moved into the cookie and cleared from preferences.
 * Otherwise a fresh token is requested from CloudMessagingManager and written when it arrives.
 * sendCookieToSite queues a PushTokenManagerWorker under a shared tag, and the fresh-token branch
 * cancels work under that same tag.
 */
package com.selrimex.peldalor.android.push

import android.content.Context
import android.webkit.CookieManager
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import com.selrimex.peldalor.android.helpers.getCookieItem
import com.selrimex.peldalor.android.services.CloudMessagingHandler
import logging.Logger

object PushTokenManager {
    private const val PUSH_TOKEN_COOKIE_KEY = "fcmtoken"
    private const val SEND_COOKIE_WORK_TAG = "sendTokenWork"

    /**
     * The process-wide WebView cookie store; every cookie read and write in this object goes
     * through it.
     */
    val cookieManager: CookieManager = CookieManager.getInstance()

    // Получаем токен и проверяем его в КУКАХ
    // Если токена там нет, сохраняем его
    fun getStartedToken(context: Context, url: String){
        Logger.tag("TOKEN_MANAGER")
        Logger.log("Get started push-token")
        // Ключ для PUSH-уведомлений
        val cookiePushToken = getPushTokenFromCookie(url)

        // An empty cookie value counts as missing, so it also falls through to the preference and
        // fresh-token paths.
        if (cookiePushToken.isNullOrEmpty()) {
            // Нет в куках -> проверим prefs
            val prefsToken = getTokenFromPrefs(context)
            if (prefsToken != null) {
                // Он был ранее получен и сохранен в prefs.
                // Сохраним его в cookie и удалим из preferences
                Logger.log("The push-token copy from prefs to cookie: "+cookiePushToken)
                savePushTokenToCookie(url, prefsToken)
                // Both preference slots are cleared even if only one held the token, so later
                // starts find it only in the cookie.
                CloudMessagingHandler.removeNewToken(context)
                CloudMessagingHandler.removeCurrentToken(context)
            } else {
                // В прочих случаях получим его (получить, даже если был)
                WorkManager.getInstance(context).cancelAllWorkByTag(SEND_COOKIE_WORK_TAG)
                CloudMessagingManager.getNewToken(context) { token ->
                    savePushTokenToCookie(url, token)
                }
            }
        } else {
            Logger.log("The push-token exist: "+cookiePushToken)
        }
    }

    // сравнить токен с кукой
    fun isExistInCookie(token: String, url: String): Boolean{
        // A missing cookie gives null, which never equals the non-null token, so the result is
        // false.
        return token == getPushTokenFromCookie(url)
    }

    // Сохраняем новый, если есть токен
    fun saveTokenFromPushService(url: String, token: String?){
        Logger.tag("TOKEN_MANAGER")
        Logger.log("Get push-token from server")
        savePushTokenToCookie(url, token)
    }

    private fun getPushTokenFromCookie(url: String?): String? {
        Logger.tag("TOKEN_MANAGER")
        // A null url returns null at once without reading the cookie store.
        return cookieManager.getCookieItem(url ?: return null, PUSH_TOKEN_COOKIE_KEY)
    }

    /**
     * The new-token slot is preferred and the current-token slot is read only when it is null or
     * empty; for example, new "" and current "abc" yield "abc".
     */
    private fun getTokenFromPrefs(context: Context): String? {
        return checkPrefsToken(
            CloudMessagingHandler.getNewToken(context)
        ) ?: checkPrefsToken(
            CloudMessagingHandler.getCurrentToken(context)
        )
    }

    private fun checkPrefsToken(token: String?) =
        if (token.isNullOrEmpty()) null else token

    internal fun savePushTokenToCookie(url: String?, token: String?){
        Logger.tag("TOKEN_MANAGER")
        // Null or empty tokens are logged and never written, so a blank value cannot replace an
        // existing cookie.
        if(token.isNullOrEmpty()) {
            Logger.log("New push-token empty or null")
        } else {
            Logger.log("New push-token: $token")
            cookieManager.setCookie(
                url,
                "$PUSH_TOKEN_COOKIE_KEY=$token; Expires=Wed, 19 Jan 2038 03:04:07 GMT\""
            )
            // flush writes the cookie to persistent storage now instead of waiting for the store's
            // own sync.
            cookieManager.flush()
        }
    }

    // Отправляем cookie на сайт через WORKER
    fun sendCookieToSite(context: Context, cookie: String) {

        // The work stays queued until a network connection is available.
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        val data: Data = Data.Builder()
            .putString(PushTokenManagerWorker.COOKIE_WORKER_TAG, cookie)
            .build()

        val request = OneTimeWorkRequestBuilder<PushTokenManagerWorker>()
            .addTag(SEND_COOKIE_WORK_TAG)
            .setInputData(data)
            .setConstraints(constraints)
            .build()

        Logger.tag("TOKEN_MANAGER")
        Logger.debug("""
            |enqueue send push task with data:
            |${data.keyValueMap}
            |""".trimMargin())

        // Cancelling by tag before enqueueing leaves at most one pending send, and a later call
        // replaces one that has not finished.
        WorkManager.getInstance(context).run {
            // Удаляем все вorker с таким тэгом
            cancelAllWorkByTag(SEND_COOKIE_WORK_TAG)
            // Добавляем новую
            enqueue(request)
        }
    }
}
