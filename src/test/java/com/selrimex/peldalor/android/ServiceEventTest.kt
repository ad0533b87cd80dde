/*
 * Checks, under Robolectric, how MainActivity passes a broadcast service event into its WebView as
 * a JavaScript call. Each send broadcasts the action with its JSON extra and idles the host. The
 * test then reads the last script the WebView evaluated. The receiver count comes from the
 * application's registered receivers whose filter holds the action, so a duplicate registration
 * shows up as a number above one.
 */
package com.selrimex.peldalor.android

import android.content.Intent
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ServiceEventTest {
    private val action = "com.selrimex.peldalor.android.action.SERVICE_EVENT"
    /**
     * The expected call wraps the extra's JSON in single quotes, so the apostrophe in the sent
     * extra is expected back escaped with a backslash.
     */
    private val event = "window.nativeHandlers.handleServiceEvent('{\"status\":\"it\\'s ready\"}');"

    private fun send(activity: MainActivity) {
        activity.application.sendBroadcast(Intent(action).putExtra("service_event_data", "{\"status\":\"it's ready\"}"))
        AndroidHost.idle()
    }

    private fun receivers(activity: MainActivity) =
        shadowOf(activity.application).registeredReceivers.count { it.intentFilter.hasAction(action) }

    @Test
    fun serviceEventsReachThePageOnlyWhileTheScreenIsShown() {
        val controller = AndroidHost.launchLoaded()
        val activity = controller.get()
        val webView = activity.mainScreen.webView
        send(activity)
        assertEquals(event, shadowOf(webView).lastEvaluatedJavascript)

        controller.pause()
        // Evaluating an empty script replaces lastEvaluatedJavascript, so the assertNotEquals
        // below cannot pass or fail on the value left by the first send.
        webView.evaluateJavascript("", null)
        send(activity)
        assertNotEquals(event, shadowOf(webView).lastEvaluatedJavascript)
        controller.resume()
        send(activity)
        assertEquals(event, shadowOf(webView).lastEvaluatedJavascript)
    }

    @Test
    fun aReloadAfterTheErrorScreenKeepsOneReceiver() {
        val activity = AndroidHost.launchLoaded().get()
        val webView = activity.mainScreen.webView
        activity.showErrorNetwork()
        AndroidHost.idle()
        activity.loadScreen.btnError.performClick()
        // The test calls onPageFinished itself to end the reload that the error button started.
        // The loading screen going GONE confirms the page counted as loaded before the receivers
        // are counted.
        shadowOf(webView).webViewClient.onPageFinished(webView, shadowOf(webView).lastLoadedUrl)
        AndroidHost.idle()
        assertEquals(View.GONE, activity.loadScreen.loadScreen.visibility)
        // Exactly one receiver after showing the error and reloading, so a second registration on
        // reload would fail here.
        assertEquals(1, receivers(activity))
    }
}
