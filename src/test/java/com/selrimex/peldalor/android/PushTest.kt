/*
 * Follows a Firebase data message from CloudMessagingService to a posted notification, then from
 * the notification's tap to the page, and from the open report to the site's endpoint. receive()
 * builds the service under Robolectric and hands it a RemoteMessage; the NotificationManager then
 * holds what was posted. Content and delete PendingIntents are read back through their shadows,
 * without being sent. A tap is played on a launched MainActivity by the ActivityController.tap
 * extension, which runs looper tasks until the page receives mobilePushHandler. A SiteServer
 * answers the app's endpoints at the URL published in the site.url system property, and tests that
 * need other answers point that property elsewhere.
 */
package com.selrimex.peldalor.android

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import androidx.work.Constraints
import androidx.work.ListenableWorker.Result
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson
import com.selrimex.peldalor.android.api.Api
import com.selrimex.peldalor.android.services.CloudMessagingService
import com.selrimex.peldalor.android.services.NotificationActionReceiver
import com.selrimex.peldalor.android.services.PushOpenWorker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import messaging.MessagingSdk
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowSystemClock
import server.SiteServer
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val app = RuntimeEnvironment.getApplication()
    private val manager = app.getSystemService(NotificationManager::class.java)
    /**
     * The property is set as the server is built, so any code that reads site.url during the test
     * reaches this server.
     */
    private val server = SiteServer().also { System.setProperty("site.url", it.url()) }

    /**
     * Runs after each test, so the next test never sees this test's URL or an open server.
     */
    @After
    fun stopServer() {
        System.clearProperty("site.url")
        server.close()
    }

    /** Firebase delivers a data message; the next one comes a millisecond later. */
    private fun receive(vararg data: Pair<String, String>) {
        // A fresh service is built for each message; every message has id m1, which the tap extras
        // and the open report are checked against.
        Robolectric.buildService(CloudMessagingService::class.java).create().get().onMessageReceived(
            RemoteMessage.Builder("x@fcm.googleapis.com").setMessageId("m1").setData(mapOf(*data)).build()
        )
        ShadowSystemClock.advanceBy(Duration.ofMillis(1))
    }

    /**
     * Group summaries are filtered out, so single() and destructuring see only the pushes
     * themselves.
     */
    private fun shown() = manager.activeNotifications.filter { !it.notification.isGroupSummary }

    /**
     * Reads the intent saved in the content PendingIntent's shadow without sending it.
     */
    private fun Notification.tap(): Intent = shadowOf(contentIntent).savedIntent

    /**
     * The user taps the notification: Android pauses MainActivity, hands it the intent and resumes
     * it. Returns the push JS sent to the page in the next 2 s (MainActivity's page data update
     * follows it at the same time, so the tasks are run one by one).
     */
    private fun ActivityController<MainActivity>.tap(n: Notification): String? {
        // Plays the tap in Android's order: pause, deliver the notification's intent, resume.
        pause().newIntent(n.tap()).resume()
        val page = shadowOf(get().mainScreen.webView)
        val looper = shadowOf(Looper.getMainLooper())
        // The deadline is on the shadow uptime clock: at uptime 10000 the end is 12000, so a task
        // scheduled for 12500 ends the loop.
        val end = SystemClock.uptimeMillis() + 2000
        // Tasks run one at a time and stop as soon as the push script appears, so the page data
        // update at the same time cannot overwrite it; a next task time of 0, reported when
        // nothing is queued, falls outside 1..end and also ends the loop.
        while (page.lastEvaluatedJavascript?.contains("mobilePushHandler") != true &&
            looper.nextScheduledTaskTime.toMillis() in 1..end
        ) looper.runOneTask()
        return page.lastEvaluatedJavascript
    }

    @Test
    fun pushBecomesANotificationWhoseTapOpensItsUrlInThePageAndIsReported() {
        val controller = AndroidHost.launchLoaded()
        val url = "https://m.shop.example/promo"
        receive(
            "title" to "Pizza", "text" to "Two for one", "url" to url,
            "android_channel_id" to "promo", "push_campaign_id" to "c1",
        )

        // Exactly one push is posted.
        val n = shown().single().notification
        assertEquals("promo", n.channelId)
        // The group is the channel id plus "_group": promo gives promo_group, and a message with
        // no channel later falls into default_group.
        assertEquals("promo_group", n.group)
        // The summary is posted under the hash code of the group name as its id.
        val summary = manager.activeNotifications.single { it.id == "promo_group".hashCode() }.notification
        assertTrue(summary.isGroupSummary)
        // The summary uses the service channel whatever the message's own channel is.
        assertEquals("service", summary.channelId)
        val tap = n.tap()
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        assertEquals("m1", tap.getStringExtra("messageId"))
        assertEquals("c1", tap.getStringExtra("pushCampaignId"))
        assertTrue(tap.getBooleanExtra("isNotificationOpenAction", false))
        // push_data holds the message's data without android_channel_id.
        assertEquals(
            mapOf("title" to "Pizza", "text" to "Two for one", "url" to url, "push_campaign_id" to "c1"),
            Gson().fromJson(tap.getStringExtra("push_data"), Map::class.java),
        )
        // Dismissing sends a broadcast to NotificationActionReceiver that names the group, which
        // the dismiss test relies on.
        val dismiss = shadowOf(n.deleteIntent)
        assertTrue(dismiss.isBroadcast)
        assertEquals(NotificationActionReceiver::class.java.name, dismiss.savedIntent.component!!.className)
        assertEquals("promo_group", dismiss.savedIntent.getStringExtra("notificationGroup"))

        // Tapping hands the push URL to the page's mobilePushHandler.
        assertEquals("window.nativeHandlers.mobilePushHandler('$url');", controller.tap(n))
        // The tap enqueues PushOpenWorker; running it makes exactly one call to the site.
        assertEquals(Result.success(), AndroidHost.runEnqueuedWork(PushOpenWorker::class.java))
        val call = server.calls.single()
        assertEquals("POST /api/push/open/", "${call.method} ${call.path}")
        // The report carries the campaign id from the message and the message id m1.
        assertEquals(mapOf("push_campaign_id" to "c1", "message_id" to "m1"), call.params)
    }

    @Test
    fun aTapWhileTheAppIsNotRunningLoadsThePushUrl() {
        // The push arrives before the app is started, as when the app is not running.
        receive("title" to "Pizza", "url" to "https://m.shop.example/promo")
        AndroidHost.start()
        val activity = Robolectric.buildActivity(MainActivity::class.java, shown().single().notification.tap()).setup().get()
        shadowOf(activity.loadScreen.videoLogo).onPreparedListener.onPrepared(null)
        AndroidHost.allowRequestedPermissions(activity)
        // Launched by the tap, the activity loads the push URL itself rather than the site root.
        assertEquals("https://m.shop.example/promo", shadowOf(activity.mainScreen.webView).lastLoadedUrl)
    }

    @Test
    fun redirectPushOpensItsUrlOutsideOnce() {
        val controller = AndroidHost.launchLoaded()
        // type "redirect" makes the tap open the URL outside the app instead of in the page.
        receive("title" to "Deal", "type" to "redirect", "url" to "https://partner.example/deal")
        val activity = shadowOf(controller.get())
        // Clears earlier starts, so the next started activity is the one the tap caused.
        activity.clearNextStartedActivities()

        controller.tap(shown().single().notification)
        val view = activity.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://partner.example/deal", view.dataString)
        // Back from the browser: the push is not opened again.
        controller.pause().resume()
        AndroidHost.idle()
        // No second view intent was started after returning.
        assertNull(activity.nextStartedActivity)
    }

    @Test
    fun serviceEventGoesToTheOpenPageAndShowsNoNotification() {
        val controller = AndroidHost.launchLoaded()
        // The event text holds an apostrophe, and a title is present, yet no notification is
        // shown.
        receive("service_event" to "{\"order\":\"it's ready\"}", "title" to "x")
        AndroidHost.idle()

        assertTrue(manager.activeNotifications.isEmpty())
        val event = shadowOf(app).broadcastIntents.single()
        assertEquals("com.selrimex.peldalor.android.action.SERVICE_EVENT", event.action)
        // The apostrophe is escaped with a backslash inside the single-quoted JavaScript argument.
        assertEquals(
            "window.nativeHandlers.handleServiceEvent('{\"order\":\"it\\'s ready\"}');",
            shadowOf(controller.get().mainScreen.webView).lastEvaluatedJavascript,
        )
    }

    @Test
    fun marketingPushIsMappedToAnOpenPushAndItsClickReported() {
        val controller = AndroidHost.launchLoaded()
        val url = "https://m.shop.example/sale"
        // A message carrying uniqueKey is mapped: message becomes the notification text, and
        // clickUrl becomes url with type open; imageUrl points at the site server so the image
        // fetch can succeed.
        receive(
            "uniqueKey" to "u1", "title" to "Sale", "message" to "All -50%", "clickUrl" to url,
            "imageUrl" to server.url() + "sale.png",
        )

        val n = shown().single().notification
        // Mapped pushes go to the default channel at maximum priority.
        assertEquals("default", n.channelId)
        assertEquals("All -50%", n.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(Notification.PRIORITY_MAX, n.priority)
        // push_data keeps only uniqueKey, clickUrl, type and url; title, message and imageUrl are
        // left out.
        assertEquals(
            mapOf("uniqueKey" to "u1", "clickUrl" to url, "type" to "open", "url" to url),
            Gson().fromJson(n.tap().getStringExtra("push_data"), Map::class.java),
        )
        // The unique key is stored in the push_storage preferences.
        assertEquals("u1", app.getSharedPreferences("push_storage", 0).getString("unique_key", null))
        assertEquals("window.nativeHandlers.mobilePushHandler('$url');", controller.tap(n))
        // The tap is reported to MessagingSdk with the same unique key.
        assertEquals("u1", MessagingSdk.clickedPushes.last().uniqKey)
    }

    @Test
    fun aNewTokenGoesToAPersistentCookieAndIsKeptForTheNextStartWhenTheCookieIsLost() {
        val cookies = AndroidHost.tokenCookies()
        Robolectric.buildService(CloudMessagingService::class.java).create().get().onNewToken("t1")
        // Removing session cookies leaves the token, which shows that the cookie is persistent.
        cookies.removeSessionCookies(null)
        assertEquals("fcmtoken=t1", cookies.getCookie("https://m.shop.example/"))

        // With every cookie gone, the next start of MainActivity sets fcmtoken=t1 again from where
        // the token was kept.
        cookies.removeAllCookies(null)
        AndroidHost.start()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals("fcmtoken=t1", cookies.getCookie("https://m.shop.example/"))
    }

    @Test
    fun dismissingCancelsTheGroupSummaryOnlyWhenOneOfTheGroupIsLeft() {
        // Neither message names a channel, so both go into default_group under one summary.
        receive("title" to "A")
        receive("text" to "B")
        val (a, b) = shown()
        // Plays a swipe: the notification is cancelled, and then its delete broadcast is sent and
        // handled.
        fun dismiss(n: android.service.notification.StatusBarNotification) {
            manager.cancel(n.id)
            n.notification.deleteIntent.send()
            AndroidHost.idle()
        }

        // With one push left, the summary (id is the hash code of default_group) and b remain.
        dismiss(a)
        assertEquals(setOf("default_group".hashCode(), b.id), manager.activeNotifications.map { it.id }.toSet())
        // Dismissing the last push cancels the summary too.
        dismiss(b)
        assertTrue(manager.activeNotifications.isEmpty())
    }

    @Test
    fun pushOpenReportRetriesOnlyWhileTheSiteIsUnreachableAndAtMostFourTimes() {
        AndroidHost.start()
        // The request has the same network constraint and input keys that the tap's report
        // carries.
        fun enqueue() = WorkManager.getInstance(app).enqueue(
            OneTimeWorkRequest.Builder(PushOpenWorker::class.java)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setInputData(workDataOf("messageId" to "m1", "pushCampaignId" to "c1")).build()
        )
        // attempt is passed as the worker's run attempt count.
        fun run(attempt: Int) = AndroidHost.runEnqueuedWork(PushOpenWorker::class.java, attempt)

        enqueue()
        // A server that has been closed leaves a URL whose port refuses connections, so the site
        // is unreachable.
        System.setProperty("site.url", SiteServer().apply { close() }.url())
        // Attempts 0 through 3 ask for a retry, and attempt 4 gives up.
        assertEquals(Result.retry(), run(0))
        assertEquals(Result.retry(), run(3))
        assertEquals(Result.failure(), run(4))

        System.setProperty("site.url", server.url())
        // A site that answers without success is reachable, so the worker fails on the first
        // attempt without retrying.
        server.success = false
        enqueue()
        assertEquals(Result.failure(), run(0))
    }

    @Test
    fun aRequestCancelledWhileItAwaitsTheSiteReportsToNoListener() {
        // Port 0 picks a free loopback port; the socket sends nothing until the test accepts the
        // call and writes by hand.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { site ->
            System.setProperty("site.url", "http://127.0.0.1:${site.localPort}/")
            // Builds a POST to the push open endpoint on that socket.
            val request = Api.Site(Api.Site.METHOD("api/push/open/")).postRequest()
            var reported = false
            request.setOnSuccessListener { reported = true }
            request.setOnFailureListener { reported = true }
            // The request runs on the IO dispatcher, so the test thread stays free to accept its
            // connection.
            val sent = CoroutineScope(Dispatchers.IO).async { request.runAsync() }
            site.accept().use { call ->
                request.cancel()
                call.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\n{}".toByteArray())
                // Waiting for runAsync to end ensures both listeners have had their chance before
                // the check.
                runBlocking { sent.await() }
            }
            // Neither the success nor the failure listener ran after the cancel.
            assertFalse(reported)
        }
    }
}
