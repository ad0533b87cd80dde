/*
 * Checks how the push token moves between CloudMessagingHandler's preferences, the WebView cookie
 * store and the site. On start, a pending new token is copied into the token cookie and the
 * preferences are emptied. When a token cookie already exists, both are left alone.
 * PushTokenManager.sendCookieToSite enqueues PushTokenManagerWorker, which the tests run through
 * the host against a local SiteServer.
 */
package com.selrimex.peldalor.android

import androidx.core.content.edit
import androidx.work.ListenableWorker.Result
import com.selrimex.peldalor.android.push.PushTokenManager
import com.selrimex.peldalor.android.push.PushTokenManagerWorker
import com.selrimex.peldalor.android.services.CloudMessagingHandler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import server.SiteServer

@RunWith(RobolectricTestRunner::class)
class TokenTest {
    private val app = RuntimeEnvironment.getApplication()
    private val site = "https://m.shop.example/"
    /**
     * The cookie store that the app writes, read back per site.
     */
    private val cookies = AndroidHost.tokenCookies()
    private val fcmPrefs = CloudMessagingHandler.getPrefs(app)

    @Test
    fun startCopiesTheTokenLeftInTheFcmPrefsIntoTheCookie() {
        fcmPrefs.edit { putString("FCM_TOKEN", "current").putString("FCM_NEW_TOKEN", "new") }
        AndroidHost.start()
        Robolectric.buildActivity(MainActivity::class.java).setup()

        // Cookies come back as one string joined by "; ", so it is split to match a whole pair.
        // The new token is expected to win over the current one.
        assertTrue("fcmtoken=new" in cookies.getCookie(site).split("; "))
        // Every key of the preferences is expected to be gone once the token is copied.
        assertEquals(emptyMap<String, Any>(), fcmPrefs.all)
    }

    @Test
    fun startKeepsATokenCookieThatIsThere() {
        cookies.setCookie(site, "fcmtoken=kept")
        fcmPrefs.edit { putString("FCM_NEW_TOKEN", "new") }
        // getStartedToken is called directly. With a token cookie present, neither the cookie nor
        // the pending token in the preferences may change.
        PushTokenManager.getStartedToken(app, site)

        assertEquals("fcmtoken=kept", cookies.getCookie(site))
        assertEquals(mapOf("FCM_NEW_TOKEN" to "new"), fcmPrefs.all)
    }

    @Test
    fun workerSendsTheTokenCookieToTheSiteAndRetriesWhileItIsDownFiveTimes() {
        AndroidHost.start()
        val worker = PushTokenManagerWorker::class.java
        try {
            SiteServer().use { server ->
                System.setProperty("site.url", server.url())
                PushTokenManager.sendCookieToSite(app, "fcmtoken=t1")
                // A reachable site gives success after exactly one POST to the root path, carrying
                // the token as its Cookie header.
                assertEquals(Result.success(), AndroidHost.runEnqueuedWork(worker))
                val call = server.calls.single()
                assertEquals("POST /", "${call.method} ${call.path}")
                assertEquals("fcmtoken=t1", call.headers.getFirst("Cookie"))
            }
            // Sent after the server is closed. The worker is expected to answer retry at 0 and 4
            // and failure at 5, matching the five retries in the test's name.
            PushTokenManager.sendCookieToSite(app, "fcmtoken=t2")
            assertEquals(Result.retry(), AndroidHost.runEnqueuedWork(worker, 0))
            assertEquals(Result.retry(), AndroidHost.runEnqueuedWork(worker, 4))
            assertEquals(Result.failure(), AndroidHost.runEnqueuedWork(worker, 5))
        } finally {
            System.clearProperty("site.url")
        }
    }
}
