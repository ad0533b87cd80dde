/*
 * Drives MainActivity under Robolectric in the way Android would. Each test builds the activity
 * from an intent through create or start, then uses AndroidHost to fire the splash video's ready
 * signal and answer the permission requests. In place of a real page, the tests fire WebView
 * client callbacks and call the NativeInterface object the screen registered. create replaces the
 * controller and recreate replaces the activity, so the views, the WebView shadow and the bridge
 * are getters that are read anew on every use. pay plays the payment window: it pauses the screen,
 * builds PaymentActivity from the intent the screen sent, and hands that window's result back
 * before resuming. Assertions read the loaded URL, the evaluated JavaScript, started activities,
 * toasts and view visibility.
 */
package com.selrimex.android

import acquiring.PaymentActivity
import acquiring.PaymentActivity.Outcome
import acquiring.PaymentProcess
import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.KeyEvent
import android.view.View
import android.webkit.ValueCallback
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.testing.FakeReviewManager
import com.google.android.play.core.tasks.Tasks
import com.selrimex.peldalor.android.AndroidHost
import com.selrimex.peldalor.android.HostPlayStore
import com.selrimex.peldalor.android.R
import com.selrimex.peldalor.android.services.PushOpenWorker
import components.NativeInterface
import messaging.MessagingSdk
import org.junit.Assert.assertArrayEquals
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
import org.robolectric.annotation.Config
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import server.SiteServer
import java.io.File
import java.net.URLEncoder
import java.time.Duration

/** The previous main screen, started by an intent as Android would; the page's part is played by calling NativeInterface. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var controller: ActivityController<MainActivity>
    /**
     * These are getters, not stored values. create assigns a new controller and recreate swaps the
     * activity, so every read must reach the current one.
     */
    private val main get() = controller.get()
    private val screen get() = main.getMainLayoutBinding()
    private val load get() = main.getMainLoadScreenBinding()
    private val web get() = shadowOf(screen.webView)
    /**
     * This is the object the screen registered on its WebView under the name NativeInterface.
     * Calling it plays the page's side of the bridge.
     */
    private val bridge get() = web.getJavascriptInterface("NativeInterface") as NativeInterface

    /** [intent] starts the screen; the splash video reports ready. */
    private fun create(intent: Intent = Intent()) {
        // This must run before the activity is built, because it makes the WebView data folder and
        // the start-up provider the app expects at launch.
        AndroidHost.start()
        // setup() takes the activity through create, start and resume, so the splash is already
        // showing when the video's ready callback fires below.
        controller = Robolectric.buildActivity(MainActivity::class.java, intent.setClass(app, MainActivity::class.java)).setup()
        shadowOf(load.videoLogo).onPreparedListener.onPrepared(null)
        // Runs the main looper's pending tasks, so work posted once the video is ready happens
        // before create returns.
        AndroidHost.idle()
    }

    /** Started, the permissions asked for allowed. */
    private fun start(intent: Intent = Intent()) {
        create(intent)
        // Only the last permission request is answered; if none was made,
        // allowRequestedPermissions returns without doing anything.
        AndroidHost.allowRequestedPermissions(main)
    }

    /** The WebView loads [url]. */
    private fun pageLoads(url: String = web.lastLoadedUrl) {
        // Fires started and then finished for the same URL, which by default is the URL loaded
        // last. The load screen and the status-page handling react to these two callbacks.
        web.webViewClient.onPageStarted(screen.webView, url, null)
        web.webViewClient.onPageFinished(screen.webView, url)
        AndroidHost.idle()
    }

    /**
     * Pops the next started activity and returns its data string only for a VIEW intent; any other
     * action, or no start at all, gives null. Because the entry is consumed, a second call sees
     * only later starts.
     */
    private fun startedView() = shadowOf(main).nextStartedActivity?.takeIf { it.action == Intent.ACTION_VIEW }?.dataString

    /** The payment window that [open] starts answers [outcome]; Android pauses the screen meanwhile. */
    private fun pay(outcome: Outcome = Outcome.CANCELED, open: () -> Unit) {
        PaymentActivity.nextResult = outcome
        // Clearing earlier starts means the wait below can only be met by the start that open
        // triggers.
        shadowOf(main).clearNextStartedActivities()
        open()
        // The start can come after open returns, so this polls, idling the looper, for up to five
        // seconds before failing.
        AndroidHost.waitFor { shadowOf(main).peekNextStartedActivityForResult() != null }
        val started = shadowOf(main).nextStartedActivityForResult
        // Pausing first matches Android, where the window covers the screen. The result is
        // delivered through receiveResult while the screen is paused, and only then is the screen
        // resumed.
        controller.pause()
        // The window is built from the exact intent the screen sent, so its extras reach
        // PaymentActivity. After setup, the window's result code and result intent are read back
        // from its shadow.
        val window = Robolectric.buildActivity(PaymentActivity::class.java, started.intent).setup().get()
        shadowOf(main).receiveResult(started.intent, shadowOf(window).resultCode, shadowOf(window).resultIntent)
        controller.resume()
        AndroidHost.idle()
    }

    @Test
    fun pushIntentStartsTheSiteWithThePushAfterSplashAndLocationAndReportsTheOpen() {
        val push = """{"type":"open","url":"https://shop.example/promo"}"""
        create(
            Intent().putExtra("push_data", push).putExtra("isNotificationOpenAction", true)
                .putExtra("messageId", "m1").putExtra("pushCampaignId", "c1").putExtra("uniqueKey", "u1")
        )
        assertEquals(View.VISIBLE, load.loadScreen.visibility)
        // The splash plays the logo_autoload raw resource through an android.resource URI built
        // from the package name.
        assertEquals("android.resource://${app.packageName}/${R.raw.logo_autoload}", shadowOf(load.videoLogo).videoURIString)
        // Before loading, the screen has asked for a permission with request code 124, and nothing
        // loads until that request is answered.
        assertEquals(124, shadowOf(main).lastRequestedPermission.requestCode)
        File(app.applicationInfo.dataDir, "app_webview").delete() // a fresh install: no WebView folder yet
        AndroidHost.allowRequestedPermissions(main)
        // Worked case: the push's own url is not loaded. The site root is loaded with app=android,
        // plus push set to the whole JSON URL-encoded as UTF-8, so the page reads the push itself.
        assertEquals("https://shop.example/?app=android&push=" + URLEncoder.encode(push, "UTF-8"), web.lastLoadedUrl)
        pageLoads()
        // The load screen stays up until the page finishes, then hides.
        assertEquals(View.GONE, load.loadScreen.visibility)
        // The opened push is reported to MessagingSdk with the uniqueKey extra, u1.
        assertEquals("u1", MessagingSdk.clickedPushes.last().uniqKey)

        // site.url points the worker at a local SiteServer only while the enqueued PushOpenWorker
        // runs once. The single call the server receives carries the ids taken from the
        // pushCampaignId and messageId extras.
        SiteServer().use { server ->
            System.setProperty("site.url", server.url())
            AndroidHost.runEnqueuedWork(PushOpenWorker::class.java)
            System.clearProperty("site.url")
            assertEquals(mapOf("push_campaign_id" to "c1", "message_id" to "m1"), server.calls.single().params)
        }
    }

    @Test
    fun redirectPushWhileOpenOpensOutsideOnce() {
        start()
        pageLoads()
        shadowOf(main).clearNextStartedActivities()
        val push = """{"type":"redirect","url":"https://partner.example/deal"}"""
        // pause, newIntent and resume are how Android hands a new intent to a screen that is
        // already showing.
        controller.pause().newIntent(Intent().putExtra("push_data", push)).resume()
        // A redirect push opens its URL in an outside VIEW activity rather than in the WebView.
        assertEquals("https://partner.example/deal", startedView())
        // Back from the browser: the push is not opened again.
        controller.pause().resume()
        assertNull(startedView())
    }

    @Test
    fun errorScreenWithoutNetworkAndAfterA60sLoadRetries() {
        // The current network info is kept so it can be restored later. Setting null leaves no
        // active network, and the screen shows the network error text at once.
        val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        val network = app.getSystemService(ConnectivityManager::class.java).activeNetworkInfo
        connectivity.setActiveNetworkInfo(null)
        create()
        assertEquals(View.VISIBLE, load.containerError.visibility)
        assertEquals(app.getString(R.string.error_network_text), load.tvError.text)
        // Also checks that the progress bar's animation is set with a 400 ms start delay.
        assertEquals(400L, load.loadProgressBar.animate().startDelay)

        connectivity.setActiveNetworkInfo(network)
        // Retrying with the network back runs the start sequence again. Its permission request
        // arrives later, so the test waits for it before answering.
        load.btnError.performClick()
        AndroidHost.waitFor { shadowOf(main).lastRequestedPermission != null }
        AndroidHost.allowRequestedPermissions(main)
        pageLoads()
        assertEquals(View.GONE, load.loadScreen.visibility)

        // This page starts but never finishes. At 59 s the load screen is still hidden, and only
        // at the 60th second does the error container appear; its retry button then reloads that
        // same unfinished URL.
        web.webViewClient.onPageStarted(screen.webView, "https://shop.example/menu", null)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59))
        assertEquals(View.GONE, load.loadScreen.visibility)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // The timeout fires off the main thread, so a polling wait is needed here.
        AndroidHost.waitFor { load.containerError.visibility == View.VISIBLE }
        load.btnError.performClick()
        assertEquals("https://shop.example/menu", web.lastLoadedUrl)
    }

    @Test
    fun siteLinksStayInsideAndPartnerAndNonHttpLinksOpenOutside() {
        start()
        // false means the WebView loads the link itself. true means the screen handled the link by
        // starting an outside VIEW activity. Site pages and the other plain news site stay inside,
        // while the partner page and the tel: number go out with their URI unchanged.
        fun open(url: String) = web.webViewClient.shouldOverrideUrlLoading(screen.webView, AndroidHost.linkTap(url))
        shadowOf(main).clearNextStartedActivities()
        assertFalse(open("https://shop.example/menu"))
        assertFalse(open("https://example.org/news"))
        assertNull(startedView())
        assertTrue(open("https://vk.com/shop"))
        assertEquals("https://vk.com/shop", startedView())
        assertTrue(open("tel:+70000000000"))
        assertEquals("tel:+70000000000", startedView())
    }

    @Test
    fun backAsksThePageThroughAppBackThenLeavesOnTheSecondPress() {
        start()
        // Each press is a BACK key-up sent straight to dispatchKeyEvent.
        fun back() = main.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        // Checks the script the screen evaluated last, then answers its callback with the given
        // text as the page would. Each answer drives the screen to its next question.
        fun pageAnswers(js: String, answer: String) {
            assertEquals(js, web.lastEvaluatedJavascript)
            web.lastEvaluatedJavascriptCallback.onReceiveValue(answer)
        }
        Thread.sleep(2100) // the first presses within 2 s of the start leave at once
        // First press: App.Back exists, is not blocked and can go back, so the screen asks the
        // page to go back itself.
        back()
        pageAnswers("'App' in window && 'Back' in App;", "true")
        pageAnswers("App.Back.isBlockedMobileBack();", "false")
        pageAnswers("App.Back.canGoBack();", "true")
        assertEquals("App.Back.goBack();", web.lastEvaluatedJavascript)

        // Second press: the page blocks back, so the press is swallowed with no toast.
        back()
        pageAnswers("'App' in window && 'Back' in App;", "true")
        pageAnswers("App.Back.isBlockedMobileBack();", "true")
        assertNull(ShadowToast.getLatestToast())
        // Third press: the page has no App.Back, so the screen shows the exit toast and stays. The
        // fourth press asks the page nothing and finishes the screen.
        back()
        pageAnswers("'App' in window && 'Back' in App;", "false")
        assertEquals(app.getString(R.string.exit_on_back_press), ShadowToast.getTextOfLatestToast())
        assertFalse(main.isFinishing)
        back()
        assertTrue(main.isFinishing)
    }

    @Test
    fun fileUploadByCameraWithPermissionByGalleryOrClosed() {
        start()
        val camera = ComponentName("com.example.camera", "com.example.camera.Capture")
        // Registers a camera activity that handles ACTION_IMAGE_CAPTURE in the default category,
        // so the screen's capture intent resolves to it.
        shadowOf(app.packageManager).addActivityIfNotPresent(camera)
        shadowOf(app.packageManager).addIntentFilterForActivity(
            camera, IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE).apply { addCategory(Intent.CATEGORY_DEFAULT) })
        val answers = mutableListOf<Array<Uri>?>()
        // Plays the page's file input. Every value the screen passes to the callback, null
        // included, is appended to answers in order.
        fun choose() = web.webChromeClient.onShowFileChooser(screen.webView, ValueCallback { answers += it }, null)

        choose()
        assertEquals(View.VISIBLE, screen.wrapChooser.visibility)
        screen.btnCamera.performClick()
        // The camera button first asks for the CAMERA permission; the capture starts only once
        // that permission is allowed.
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA), shadowOf(main).lastRequestedPermission.requestedPermissions)
        AndroidHost.allowRequestedPermissions(main)
        val capture = shadowOf(main).nextStartedActivityForResult
        assertEquals(100, capture.requestCode)
        assertEquals(View.GONE, screen.wrapChooser.visibility)
        // The camera returns OK with no data, yet the page still gets one URI: the EXTRA_OUTPUT
        // the screen put into the capture intent.
        shadowOf(main).receiveResult(capture.intent, Activity.RESULT_OK, null)
        assertArrayEquals(arrayOf(capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)), answers[0])

        choose()
        screen.btnGallery.performClick()
        val gallery = shadowOf(main).nextStartedActivityForResult
        // The gallery uses request code 101, and the page's answer is the data URI of the returned
        // intent.
        assertEquals(101, gallery.requestCode)
        val picked = Uri.parse("content://com.example.files/doc/7")
        shadowOf(main).receiveResult(gallery.intent, Activity.RESULT_OK, Intent().setData(picked))
        assertArrayEquals(arrayOf(picked), answers[1])

        choose()
        screen.closeChooserButton.performClick()
        assertEquals(View.GONE, screen.wrapChooser.visibility)
        // Closing the chooser answers the page with null, which is the only value after the first
        // two answers.
        assertEquals(listOf(null), answers.drop(2))
    }

    /**
     * The page asks for a payment. Of its arguments, the 150 is what the panel then shows as 150
     * Р.
     */
    private fun requestPayment() =
        bridge.makePayment(1234L, "pw", "key", 77L, 5, 150L, "0".repeat(32) + "client01", "a@b.c")

    @Test
    fun siteLinkLoadsAndTheCardWindowsPaidPageStaysThenUnpaidOrFailedKeepsIt() {
        start(Intent(Intent.ACTION_VIEW, Uri.parse("https://shop.example/promo")))
        assertEquals("https://shop.example/promo?app=android", web.lastLoadedUrl)
        pageLoads()
        requestPayment()
        assertEquals("150 Р", screen.paySum.text.toString())
        assertEquals(View.VISIBLE, screen.wrapPayment.visibility)
        // A SUCCESS answer from the card window loads the site's payment success page.
        pay(Outcome.SUCCESS) { screen.payCard.performClick() }
        assertEquals("https://shop.example/payment/success.html", web.lastLoadedUrl)

        requestPayment()
        // A canceled answer leaves no progress shown. An ERROR answer shows the payment error
        // toast and also hides the progress, and neither answer moves the page off the success
        // page loaded earlier.
        pay { screen.payCard.performClick() }
        assertEquals(View.GONE, screen.paymentProgress.visibility)
        pay(Outcome.ERROR) { screen.payCard.performClick() }
        assertEquals("Ошибка оплаты. Повторите позднее", ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, screen.paymentProgress.visibility)
        assertEquals("https://shop.example/payment/success.html", web.lastLoadedUrl)
    }

    @Test
    fun aScreenMadeAgainReopensTheShownSitePageAndKeepsTheSiteAsItsBase() {
        start()
        screen.webView.loadUrl("https://shop.example/cart")
        // recreate builds a new activity, so the splash must report ready again. The cart page
        // that was showing is reopened with app=android added, rather than the start page.
        controller.recreate()
        shadowOf(load.videoLogo).onPreparedListener.onPrepared(null)
        AndroidHost.idle()
        assertEquals("https://shop.example/cart?app=android", web.lastLoadedUrl)
        pageLoads()
        requestPayment()
        // After recreation, a paid card window still loads the success page on the same site base.
        pay(Outcome.SUCCESS) { screen.payCard.performClick() }
        assertEquals("https://shop.example/payment/success.html", web.lastLoadedUrl)
    }

    @Test
    fun yandexPayButtonAndGooglePayAnswerUnpaidUnlessPaid() {
        start()
        pageLoads()
        requestPayment()
        AndroidHost.idle()
        // After the payment request and an idle pass, btnYandexContainer is shown, and it holds a
        // fragment whose view is the button clicked below.
        assertEquals(View.VISIBLE, screen.btnYandexContainer.visibility)
        val yandexButton = main.supportFragmentManager.findFragmentById(screen.btnYandexContainer.id)!!.requireView()
        shadowOf(main).clearNextStartedActivities()
        yandexButton.performClick()
        // A click before any payment result is set starts no activity for result.
        assertNull(shadowOf(main).peekNextStartedActivityForResult())
        yi.f_2.nextResult = Outcome.SUCCESS
        pay(Outcome.SUCCESS) { yandexButton.performClick() }
        assertEquals("https://shop.example/payment/success.html", web.lastLoadedUrl)

        screen.webView.loadUrl("https://shop.example/cart")
        // Delivers a result for request code 5 that carries a token extra. The first delivery
        // leaves the cart page; only once PaymentProcess.nextResult is SUCCESS does the same
        // delivery load the success page.
        val googlePay = Intent().putExtra(ui.i_2.EXTRA_TOKEN, "token")
        shadowOf(main).callOnActivityResult(5, Activity.RESULT_OK, googlePay)
        assertEquals("https://shop.example/cart", web.lastLoadedUrl)
        PaymentProcess.nextResult = Outcome.SUCCESS
        shadowOf(main).callOnActivityResult(5, Activity.RESULT_OK, googlePay)
        assertEquals("https://shop.example/payment/success.html", web.lastLoadedUrl)
    }

    @Test
    fun statusPageSendsTheClientPhoneAndCountsTowardsTheReviewTipsOpenAndPaymentCloses() {
        start()
        // A status page makes the screen ask the page for AppVars.client_phone through
        // NativeInterface.getClientPhone.
        pageLoads("https://shop.example/order/status.html")
        assertEquals("NativeInterface.getClientPhone(AppVars.client_phone)", web.lastEvaluatedJavascript)
        bridge.getClientPhone("+79000000000")
        // The phone the page answers becomes a setUserProfile operation queued in MessagingSdk.
        // The visit counts once towards the review in REVIEW_PREFS and marks that the client has
        // an order.
        val operation = MessagingSdk.pendingOperations.last()
        assertEquals("setUserProfile", operation.name)
        assertEquals("+79000000000", operation.body.customer!!.mobilePhone)
        val review = app.getSharedPreferences("REVIEW_PREFS", 0)
        assertTrue(review.getBoolean("REVIEW_CLIENT_HAS_ORDER", false))
        assertEquals(1, review.getInt("REVIEW_ACTION_COUNT", 0))

        shadowOf(main).clearNextStartedActivities()
        bridge.showTipsForm("tips42")
        // showTipsForm opens the tips page for the given id as an outside VIEW.
        assertEquals("https://pay.cloudtips.ru/p/tips42", startedView())

        requestPayment()
        bridge.cancelPayment()
        // The panel is checked only after a second of main-looper time has passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(View.GONE, screen.wrapPayment.visibility)
    }

    @Test
    @Config(shadows = [HostPlayStore.Reviews::class], instrumentedPackages = ["com.google.android.play.core.review"])
    fun theSixthStatusPageAfterAnOrderLaunchesTheReviewFlowOrOpensTheStorePageWhenItFails() {
        // HostPlayStore.Reviews.store is set to a FakeReviewManager subclass that records the
        // activity on which the review flow is launched.
        var launchedOn: Activity? = null
        HostPlayStore.Reviews.store = object : FakeReviewManager(app) {
            override fun launchReviewFlow(activity: Activity, info: ReviewInfo) =
                super.launchReviewFlow(activity, info).also { launchedOn = activity }
        }
        start()
        shadowOf(main).clearNextStartedActivities()
        // Five status pages launch nothing; the sixth launches the review flow on the screen
        // itself.
        repeat(5) { pageLoads("https://shop.example/order/status.html") }
        assertNull(launchedOn)
        pageLoads("https://shop.example/order/status.html")
        assertEquals(main, launchedOn)

        // The second manager overrides requestReviewFlow. After six more status pages, the screen
        // starts a VIEW of the app's market details URI instead of a review flow.
        HostPlayStore.Reviews.store = object : FakeReviewManager(app) {
            override fun requestReviewFlow() = Tasks.b<ReviewInfo>(IllegalStateException("no store"))
        }
        repeat(6) { pageLoads("https://shop.example/order/status.html") }
        assertEquals("market://details?id=${app.packageName}", startedView())
    }
}
