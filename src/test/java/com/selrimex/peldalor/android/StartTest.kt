/*
 * Drives MainActivity's start-up under Robolectric, step by step. The tests fire by hand the
 * callbacks a device would send: the splash video's prepared listener, the permission answers and
 * the WebView client's page events. They idle or poll the host between steps. Covered paths are
 * the first page load with its cookies, the error screen for a missing network or for a page the
 * debug preference marks as failed, and a view link reaching the page through a JavaScript
 * handler.
 */
package com.selrimex.peldalor.android

import android.Manifest
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.view.View
import android.webkit.CookieManager
import androidx.preference.PreferenceManager
import com.selrimex.peldalor.android.helpers.Const
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun startLoadsTheSiteAfterTheSplashAndThePermissions() {
        assertTrue(app is App)
        AndroidHost.start()
        File(app.applicationInfo.dataDir, "app_webview").delete() // a fresh install: no WebView folder yet
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(View.VISIBLE, activity.loadScreen.loadScreen.visibility)

        // Firing onPrepared ends the splash. The activity is then expected to ask for location
        // permission under request code 124.
        shadowOf(activity.loadScreen.videoLogo).onPreparedListener.onPrepared(null)
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(124, request.requestCode)
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in request.requestedPermissions)
        // Granting that request moves start-up on to the notification permission request and the
        // page load checked below.
        AndroidHost.allowRequestedPermissions(activity)

        assertTrue(Manifest.permission.POST_NOTIFICATIONS in shadowOf(activity).lastRequestedPermission.requestedPermissions)
        val webView = activity.mainScreen.webView
        assertEquals("https://m.shop.example/?app=android", shadowOf(webView).lastLoadedUrl)
        val cookies = CookieManager.getInstance().getCookie("https://m.shop.example/")
        // The message argument puts the whole cookie string into a failure report. Only the
        // notification cookie's name is checked, not its value.
        assertTrue(cookies, "smartbanner=true" in cookies && "has_notification_permission=" in cookies)

        // The page finishing is what hides the loading screen, once the host has idled.
        shadowOf(webView).webViewClient.onPageFinished(webView, shadowOf(webView).lastLoadedUrl)
        AndroidHost.idle()
        assertEquals(View.GONE, activity.loadScreen.loadScreen.visibility)
    }

    @Test
    fun withoutNetworkTheErrorScreenShowsAndItsButtonStartsAgain() {
        val manager = app.getSystemService(ConnectivityManager::class.java)
        val connectivity = shadowOf(manager)
        val network = manager.activeNetworkInfo
        // The active network is kept in network and then cleared, so start-up sees no connection.
        // It is put back before the retry button is pressed.
        connectivity.setActiveNetworkInfo(null)
        AndroidHost.start()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(activity.loadScreen.videoLogo).onPreparedListener.onPrepared(null)
        AndroidHost.idle()

        assertEquals(View.VISIBLE, activity.loadScreen.containerError.visibility)
        assertEquals(app.getString(R.string.error_network_text), activity.loadScreen.tvError.text)
        // In the error state the progress bar's animator is expected to carry a 400 ms start
        // delay.
        assertEquals(400L, activity.loadScreen.loadProgressBar.animate().startDelay)
        connectivity.setActiveNetworkInfo(network)
        activity.loadScreen.btnError.performClick()
        // After the retry, the permission request may come later than one idle pass. The test
        // polls until one exists, then checks that it is the start-up request 124 again.
        AndroidHost.waitFor { shadowOf(activity).lastRequestedPermission != null }
        assertEquals(124, shadowOf(activity).lastRequestedPermission.requestCode)
    }

    @Test
    fun siteSwitchedOffShowsTheErrorScreenAndItsButtonReloadsThePage() {
        val controller = AndroidHost.launchLoaded()
        val activity = controller.get()
        val webView = activity.mainScreen.webView
        // commit writes synchronously, so the debug flag is stored before the page events below
        // are delivered.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putBoolean(app.getString(R.string.debug_pref_load_error_key), true).commit()

        val page = "https://m.shop.example/menu"
        // With the flag on, a page started and finished by hand is expected to bring up the error
        // container. Its button then reloads that same page, not the start address.
        shadowOf(webView).webViewClient.onPageStarted(webView, page, null)
        shadowOf(webView).webViewClient.onPageFinished(webView, page)
        AndroidHost.waitFor { activity.loadScreen.containerError.visibility == View.VISIBLE }

        activity.loadScreen.btnError.performClick()
        assertEquals(page, shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun aSiteLinkThatStartsTheAppWithItsPermissionsGrantedReachesThePage() {
        // Location permissions are granted up front, so start-up has no location request to wait
        // on before the link is handled.
        shadowOf(app).grantPermissions(*Const.PERMISSIONS_LOCATION)
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://m.shop.example/product/margherita-30"))
        val webView = AndroidHost.launchLoaded(link).get().mainScreen.webView
        // The link's address is expected to reach the page through the push handler, with the app
        // query parameter appended.
        assertEquals(
            "window.nativeHandlers.mobilePushHandler('https://m.shop.example/product/margherita-30?app=android');",
            shadowOf(webView).lastEvaluatedJavascript,
        )
    }
}
