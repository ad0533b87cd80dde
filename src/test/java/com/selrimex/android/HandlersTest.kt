/*
 * Robolectric tests that call the push handlers directly. Messages go into
 * CloudMessagingService.onMessageReceived, dismissals go to NotificationActionReceiver, and the
 * token worker runs through WorkManager against a local SiteServer. Notifications are checked
 * through the system NotificationManager, leaving out group summaries where the count of child
 * notifications matters.
 */
package com.selrimex.android

import android.app.NotificationManager
import android.content.Intent
import androidx.work.Constraints
import androidx.work.ListenableWorker.Result
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.google.firebase.messaging.RemoteMessage
import com.selrimex.android.push.PushTokenManagerWorker
import com.selrimex.android.services.CloudMessagingService
import com.selrimex.android.services.NotificationActionReceiver
import com.selrimex.peldalor.android.AndroidHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowSystemClock
import server.SiteServer
import java.time.Duration

/** The previous version's handlers, called as Firebase, the notification shade and WorkManager would. */
@RunWith(RobolectricTestRunner::class)
class HandlersTest {
    private val app = RuntimeEnvironment.getApplication()
    private val manager = app.getSystemService(NotificationManager::class.java)
    /**
     * JUnit makes a new instance for each test method, so every test gets its own created service.
     */
    private val service = Robolectric.buildService(CloudMessagingService::class.java).create().get()

    private fun receive(vararg data: Pair<String, String>) {
        service.onMessageReceived(RemoteMessage.Builder("x@fcm.googleapis.com").setMessageId("m1").setData(mapOf(*data)).build())
        // Advancing the clock by 1 ms keeps consecutive messages from being posted at the same
        // instant.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1))
    }

    @Test
    fun messagingServiceShowsDataMessagesAndKeepsANewToken() {
        // A message with no data pairs shows no notification.
        receive()
        assertTrue(manager.activeNotifications.isEmpty())
        // Posting into a group also posts a summary, so summaries are filtered out and only the
        // "Pizza" notification remains.
        receive("title" to "Pizza")
        assertEquals(listOf("Pizza"), manager.activeNotifications.filter { !it.notification.isGroupSummary }
            .map { it.notification.extras.getString("android.title") })

        // The cookie store is taken before onNewToken, and the assertion shows the token stored
        // there as the fcmtoken cookie for the site.
        val cookies = AndroidHost.tokenCookies()
        service.onNewToken("t1")
        assertEquals("fcmtoken=t1", cookies.getCookie("https://m.shop.example/"))
    }

    @Test
    fun dismissingCancelsTheGroupSummaryWhenOnlyItIsLeft() {
        receive("title" to "A")
        receive("title" to "B")
        // The destructuring takes the first two children, the notifications for A and B.
        val (a, b) = manager.activeNotifications.filter { !it.notification.isGroupSummary }
        fun dismiss(id: Int) {
            manager.cancel(id)
            // This calls the receiver by hand with the group name, as the shade would when a
            // notification is dismissed.
            NotificationActionReceiver().onReceive(app, Intent().putExtra("notificationGroup", "default_group"))
        }
        dismiss(a.id)
        // The summary's id is the group name's hashCode, and with A gone, the summary and B
        // remain.
        assertEquals(setOf("default_group".hashCode(), b.id), manager.activeNotifications.map { it.id }.toSet())
        dismiss(b.id)
        // Dismissing the last child also cancels the summary, leaving no notifications.
        assertTrue(manager.activeNotifications.isEmpty())
    }

    @Test
    fun tokenWorkerSendsTheCookieToTheSiteAndStopsRetryingAtTheFifthAttempt() {
        // AndroidHost.start runs before anything is enqueued, so WorkManager can run the worker.
        AndroidHost.start()
        val worker = PushTokenManagerWorker::class.java
        fun enqueue() = WorkManager.getInstance(app)
            .enqueue(OneTimeWorkRequest.Builder(worker).setInputData(workDataOf("cookie_worker_tag" to "fcmtoken=t1"))
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()).build())
        try {
            SiteServer().use { server ->
                System.setProperty("site.url", server.url())
                enqueue()
                // runEnqueuedWork runs the queued worker and returns its Result; the single call
                // the server recorded must carry the cookie as its Cookie header.
                assertEquals(Result.success(), AndroidHost.runEnqueuedWork(worker))
                assertEquals("fcmtoken=t1", server.calls.single().headers.getFirst("Cookie"))
            }
            // The server is closed by now, so this second request fails and the worker must decide
            // between retry and failure.
            enqueue()
            // The second argument is the attempt count: attempt 4 still asks to retry, and attempt
            // 5 gives up.
            assertEquals(Result.retry(), AndroidHost.runEnqueuedWork(worker, 4))
            assertEquals(Result.failure(), AndroidHost.runEnqueuedWork(worker, 5))
        } finally {
            // Clearing the property in finally restores the default host for other tests even when
            // an assertion fails.
            System.clearProperty("site.url")
        }
    }
}
