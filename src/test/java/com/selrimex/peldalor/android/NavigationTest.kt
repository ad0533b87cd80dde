/*
 * Drives MainActivity's WebView through Robolectric shadows to check where links, new windows,
 * back presses and deep links lead. Each test starts from an activity that
 * AndroidHost.launchLoaded has launched and loaded. It then calls the WebView's client callbacks
 * directly, as if the page had fired them. The outcome is read back from the shadows: the next
 * started ACTION_VIEW intent, the last loaded URL or the last evaluated JavaScript. Back presses
 * go through dispatchKeyEvent, and the page's answer to each script is given by hand, so the order
 * of back() and onReceiveValue calls matters.
 */
package com.selrimex.peldalor.android

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.os.Message
import android.view.KeyEvent
import android.view.View
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class NavigationTest {
    /**
     * JUnit makes a new test instance for each test method, so each test gets its own freshly
     * launched and loaded activity.
     */
    private val controller = AndroidHost.launchLoaded()
    private val activity = controller.get()
    private val webView = activity.mainScreen.webView

    /**
     * Returns the WebViewClient's answer: false means the WebView keeps the link and loads it
     * itself, and true means the activity handled it, here by starting a view intent.
     */
    private fun open(url: String) = shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, AndroidHost.linkTap(url))

    /**
     * Takes the next started activity off the shadow's queue, so each call consumes one entry; it
     * returns that activity's data only when it is an ACTION_VIEW intent, and null otherwise.
     */
    private fun startedView() = shadowOf(activity).nextStartedActivity?.takeIf { it.action == Intent.ACTION_VIEW }?.data

    @Test
    fun siteLinksStayInsideAndPartnerAndNonHttpLinksOpenOutside() {
        // Links on both of these hosts stay inside the WebView.
        assertFalse(open("https://m.shop.example/menu"))
        assertFalse(open("https://example.org/news"))
        // Neither kept link started an outside activity, so the queue is still empty.
        assertNull(startedView())
        // A link on another host is handed to Android as an ACTION_VIEW intent with the same URI,
        // and so is a non-http scheme such as mailto.
        assertTrue(open("https://t.me/shop"))
        assertEquals(Uri.parse("https://t.me/shop"), startedView())
        assertTrue(open("mailto:help@shop.example"))
        assertEquals(Uri.parse("mailto:help@shop.example"), startedView())
    }

    @Test
    fun newWindowsForImageLinksAndPhoneNumbersOpenOutside() {
        // onCreateWindow reads the WebView's hit test result to find the link under the finger.
        val chrome = shadowOf(webView).webChromeClient
        // The image hit carries an empty extra, so the URL expected below can only come from the
        // "url" entry in the message's bundle.
        shadowOf(webView).setHitTestResult(
            shadowOf(webView).let { WebViewShadow.hit(WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE, "") })
        val message = Message.obtain().apply { data = Bundle().apply { putString("url", "https://m.shop.example/a.jpg") } }
        chrome.onCreateWindow(webView, false, true, message)
        assertEquals(Uri.parse("https://m.shop.example/a.jpg"), startedView())

        // For a phone hit the extra is the bare number, and the expected view intent prefixes it
        // with tel:.
        shadowOf(webView).setHitTestResult(WebViewShadow.hit(WebView.HitTestResult.PHONE_TYPE, "+70000000000"))
        chrome.onCreateWindow(webView, false, true, Message.obtain())
        assertEquals(Uri.parse("tel:+70000000000"), startedView())

        // A window that a script opens has no link under the finger: nothing opens.
        shadowOf(webView).setHitTestResult(WebViewShadow.hit(WebView.HitTestResult.UNKNOWN_TYPE, null))
        // The fourth argument, isUserGesture, is false here; together with UNKNOWN_TYPE the chrome
        // client must return false, so no window is created.
        assertFalse(chrome.onCreateWindow(webView, false, false, Message.obtain()))
        assertNull(startedView())
    }

    /**
     * Only an ACTION_UP event is dispatched, and the activity's back handling reacts to that one
     * event.
     */
    private fun back() = activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))

    @Test
    fun backGoesBackOnPaymentPagesThenAsksThePageThenLeavesOnTheSecondPress() {
        // Finishing the payment host's page shows the toolbar once 3 s of looper time have run its
        // delayed work.
        shadowOf(webView).webViewClient.onPageFinished(webView, "https://securepay.tinkoff.ru/pay")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(View.VISIBLE, activity.mainScreen.toolbar.visibility)
        // With canGoBack true, back on a payment page calls WebView.goBack instead of asking the
        // page.
        shadowOf(webView).setCanGoBack(true)
        back()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(1, shadowOf(webView).goBackInvocations)
        // Going back from the payment page hides the toolbar again.
        assertEquals(View.GONE, activity.mainScreen.toolbar.visibility)

        // This is a real sleep, not looper idling, so the start window passes in wall-clock time.
        Thread.sleep(2100) // the first presses within 2 s of the start leave at once
        back()
        // Outside payment pages, back first asks the page through window.nativeHandlers.canGoBack
        // and waits for its answer.
        assertEquals("window.nativeHandlers.canGoBack();", shadowOf(webView).lastEvaluatedJavascript)
        // The answer "true" makes the activity call goBack in the page's own handler rather than
        // on the WebView.
        shadowOf(webView).lastEvaluatedJavascriptCallback.onReceiveValue("true")
        assertEquals("window.nativeHandlers.goBack();", shadowOf(webView).lastEvaluatedJavascript)

        // The answer "false" means the page cannot go back, so this press only shows the exit
        // toast and the next press finishes the activity.
        back()
        shadowOf(webView).lastEvaluatedJavascriptCallback.onReceiveValue("false")
        assertEquals(activity.getString(R.string.exit_on_back_press), ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        back()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun backWhilePayingDoesNotAskThePage() {
        // Waits out the start window in wall-clock time again, so this press is not one that
        // leaves at once.
        Thread.sleep(2100)
        // While back is blocked for a payment, back shows the exit toast at once and evaluates no
        // canGoBack script.
        activity.blockBackOnPayment(true)
        back()
        assertEquals(activity.getString(R.string.exit_on_back_press), ShadowToast.getTextOfLatestToast())
        // orEmpty turns a null last script, when nothing was evaluated, into "" so the check still
        // passes.
        assertFalse(shadowOf(webView).lastEvaluatedJavascript.orEmpty().contains("canGoBack"))
    }

    /**
     * Delivers the link to the running activity in Android's pause, newIntent, resume order, then
     * runs 3 s of looper time for any delayed load.
     */
    private fun deepLink(url: String) {
        controller.pause()
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        controller.resume()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
    }

    @Test
    fun deepLinksLoadTheCafeOrHandTheSiteLinkToThePage() {
        deepLink("https://cafe.shop.example/menu")
        // The cafe's host is loaded directly with app=android appended, and the page's push
        // handler is not called.
        assertEquals("https://cafe.shop.example/menu?app=android", shadowOf(webView).lastLoadedUrl)
        assertFalse(shadowOf(webView).lastEvaluatedJavascript.orEmpty().contains("mobilePushHandler"))

        // Only the cafe's own host loads as the cafe.
        deepLink("https://example.org/cafe.shop.example/menu")
        // The cafe host inside the path does not count: the last loaded URL is still the earlier
        // cafe URL, so this link was not loaded as the cafe.
        assertEquals("https://cafe.shop.example/menu?app=android", shadowOf(webView).lastLoadedUrl)

        // A site link is not loaded; it is passed with app=android to the open page's
        // mobilePushHandler.
        deepLink("https://m.shop.example/promo")
        assertEquals(
            "window.nativeHandlers.mobilePushHandler('https://m.shop.example/promo?app=android');",
            shadowOf(webView).lastEvaluatedJavascript,
        )
    }

    @Test
    fun aScreenMadeAgainKeepsTheSiteAsItsBaseAndHandsTheShownPageToTheSite() {
        // The page shown before recreation is on the site but is not its root.
        webView.loadUrl("https://m.shop.example/promo/7")
        controller.recreate()
        val again = controller.get()
        // The recreated activity shows the splash again; reporting its video as prepared moves on
        // to the main screen.
        shadowOf(again.loadScreen.videoLogo).onPreparedListener.onPrepared(null)
        AndroidHost.idle()
        val page = again.mainScreen.webView
        // The new WebView loads the site root, not the page that was shown.
        assertEquals("https://m.shop.example/", shadowOf(page).lastLoadedUrl)
        // Once the root page reports finished, the page shown before recreation is handed to the
        // site through mobilePushHandler.
        shadowOf(page).webViewClient.onPageFinished(page, shadowOf(page).lastLoadedUrl)
        assertEquals(
            "window.nativeHandlers.mobilePushHandler('https://m.shop.example/promo/7?app=android');",
            shadowOf(page).lastEvaluatedJavascript,
        )
        assertEquals("https://m.shop.example/", again.baseUrl)
    }

    @Test
    fun aDeepLinkAfterAPaymentReplaysTheSuccessActionOnceThenLinksOpenAgain() {
        // This is the object the activity registered as NativeInterface, the same one the page's
        // scripts call.
        val page = shadowOf(webView).getJavascriptInterface("NativeInterface") as JsInterface
        // The third argument, 7, is the id that App.payId holds after the return link; the last
        // argument is the script replayed on return.
        page.makePaymentV2("terminal", "key", 7, "order-7", 990, "c".repeat(40), "a@b.c", "window.paid();")
        AndroidHost.idle()
        // Resetting App.payId shows that the return link restores it from the pending payment.
        App.payId = 0
        controller.pause()
        // The return link is handled in newIntent, before resume: payId is back to 7 and the
        // success script is already evaluated.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://m.shop.example/payment/return")))
        assertEquals(7L, App.payId)
        assertEquals("window.paid();", shadowOf(webView).lastEvaluatedJavascript)
        controller.resume()
        AndroidHost.idle()

        // After the replay, a cafe deep link loads normally again.
        deepLink("https://cafe.shop.example/nevsky")
        assertEquals("https://cafe.shop.example/nevsky?app=android", shadowOf(webView).lastLoadedUrl)
    }
}

/**
 * Builds hit test results through ShadowWebView.createHitTestResult so tests can set what lies
 * under the finger.
 */
private object WebViewShadow {
    fun hit(type: Int, extra: String?): WebView.HitTestResult =
        org.robolectric.shadows.ShadowWebView.createHitTestResult(type, extra)
}
