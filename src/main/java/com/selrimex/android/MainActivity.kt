/*
 * Hosts the shop site in a WebView and surrounds it with native splash, error, payment and
 * file-picking screens. Startup runs through onCreate and then init, where the end of the splash
 * video or a video error calls checkVersion. That call either shows the network error or, through
 * initialStartup and the location permission step, reaches initWebView, which loads the base or
 * deep-link URL with any push payload appended. WebView callbacks drive a load timer, the progress
 * bars and the error/retry screen through the shared loadFailed, pendingUrl and showLoader flags.
 * The JavaScript bridge opens the payment sheet and stores payment state in App, and
 * onActivityResult routes the payment results back.
 */
package com.selrimex.android

import acquiring.Acquiring
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.annotation.ColorRes
import androidx.appcompat.app.AlertDialog
import androidx.core.net.toUri
import androidx.lifecycle.lifecycleScope
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import com.google.gson.Gson
import com.selrimex.android.api.models.PushDataModel
import com.selrimex.peldalor.android.App
import com.selrimex.peldalor.android.R
import com.selrimex.peldalor.android.SplashAnimator
import com.selrimex.peldalor.android.filechooser.FileChooser
import com.selrimex.peldalor.android.helpers.Const
import com.selrimex.peldalor.android.helpers.Prefs
import com.selrimex.peldalor.android.helpers.Utils
import com.selrimex.peldalor.android.helpers.fadeIn
import com.selrimex.peldalor.android.helpers.fadeOut
import com.selrimex.peldalor.android.push.CloudMessagingManager
import com.selrimex.peldalor.android.push.PushTokenManager
import com.selrimex.peldalor.android.review.ReviewManager
import com.selrimex.peldalor.android.services.CloudMessagingHandler
import com.selrimex.peldalor.android.services.PushOpenWorker
import com.yandex.metrica.YandexMetrica
import components.NativeInterface
import java.net.URLEncoder
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import logging.Logger as AppLogger
import messaging.MessagingSdk
import payment.PaymentOptions
import ru.tinkoff.acquiring.yandexpay.AcqYandexPayResult

/**
 * mainScreen and loadScreen are not declared here and are used only after initBindings in
 * onCreate. Methods that timers or animations can reach check areBindingsInitialized first.
 */
class MainActivity : BaseActivity() {

    /**
     * Set in onCreate before handleIntent reads its host; any read before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var baseUrl: String
    /**
     * Set when a load stops without network, times out or fails in the main frame.
     * onPageLoadStopped schedules the network error from it and then clears it.
     */
    private var loadFailed = false
    private var isSendingToken = false
    /**
     * URL to retry after a failed load. onRetryClicked prefers it over the WebView's original URL
     * and baseUrl, and the first successful load clears it.
     */
    private var pendingUrl: String? = null
    /**
     * Raw notification JSON taken from the intent, with "{}" turned into null. It is cleared when
     * a page starts loading while online, or when a redirect push is opened outside the app.
     */
    private var pushData: String? = null
    /**
     * Holds only same-host links or restored pages under baseUrl. buildAppUrl uses it instead of
     * baseUrl, and it is reset to null once it has been loaded.
     */
    private var deepLinkUrl: String? = null
    private var fileChooser: FileChooser? = null
    /**
     * Kept so onSaveInstanceState can put the fragment into the saved state.
     */
    private var yandexFragment: yi.f_2? = null
    /**
     * True while the full-screen loader is up. It decides whether progress also moves the loader
     * bar, and it is cleared after the first successful load.
     */
    private var showLoader = true
    /**
     * Stays true until checkVersion finds a connection. It decides whether onResume starts the
     * splash and whether a retry repeats the version check or reloads a page.
     */
    private var firstLaunch = true
    private val cookieManager: CookieManager = CookieManager.getInstance()
    /**
     * Summary of the current payment ids, attached to the payment error reports sent to
     * AppMetrica.
     */
    private var paymentInfo = ""

    /**
     * NONE mode skips locking. The controller is touched from init and onResume, and both run on
     * the main thread.
     */
    private val splashVideoController: SplashAnimator by lazy(LazyThreadSafetyMode.NONE) {
        SplashAnimator(
            loadScreen.videoLogo,
            loadScreen.videoLogoPlaceholderStart,
            loadScreen.videoLogoPlaceholderEnd
        )
    }

    /**
     * Runs on Dispatchers.Default inside lifecycleScope, so it is cancelled together with the
     * activity. A CancellationException is not logged; any other exception is logged by its
     * message.
     */
    private fun handleYandexSuccess(result: AcqYandexPayResult.Success) {
        lifecycleScope.launch(Dispatchers.Default) {
            try {
                yi.c_2.d(
                    App.launcher,
                    this@MainActivity,
                    Const.YANDEX_PAY_REQUEST_CODE,
                    result,
                    App.paymentId
                )
            } catch (e: Exception) {
                if (e !is CancellationException) {
                    AppLogger.error(e.message.toString())
                }
            }
        }
    }

    /**
     * Returns true only when the URI does not start with baseUrl and tryOpenUrlExternal handled
     * it; shouldOverrideUrlLoading then cancels the WebView navigation. Any path under baseUrl
     * loads inside the app without reaching tryOpenUrlExternal. The prefix test is a plain string
     * comparison of the whole URI.
     */
    private fun handleUri(uri: Uri): Boolean {
        AppLogger.tag("HANDLE_URI")
        AppLogger.debug("uri: $uri")
        if (!uri.toString().startsWith(baseUrl) && tryOpenUrlExternal(uri)) {
            return true
        }
        AppLogger.tag("HANDLE_URI")
        AppLogger.info("load uri inside app")
        return false
    }

    /**
     * Hides the splash skip button and disables it, so it takes no clicks once the payment sheet
     * appears.
     */
    private fun hideButton() {
        mainScreen.splashSkipButton.visibility = View.GONE
        mainScreen.splashSkipButton.isEnabled = false
    }

    /**
     * Fades the pay button out over 600 ms and hides both payment wrappers only when the fade
     * ends. The guard matters because onPageStarted calls this for every page.
     */
    private fun hidePayments() {
        if (!areBindingsInitialized()) return

        val b = mainScreen

        b.wrapPaymentButton.animate()
            .alpha(0f)
            .setDuration(600)
            .setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    b.wrapPaymentButton.visibility = View.GONE
                    b.wrapPayment.visibility = View.GONE
                }
            })
    }

    /**
     * Sets up cookies, WebView settings, both WebView clients and the NativeInterface bridge, then
     * loads the first URL. It runs after bindings exist, and it uses up deepLinkUrl.
     */
    private fun initWebView() {
        AppLogger.tag("METHOD_CALL")
        AppLogger.info("initWebView")

        loadScreen.loadProgressBar.fadeIn()

        cookieManager.setAcceptCookie(true)
        migrateWebViewCookies()

        if ("app" != "app") {
            cookieManager.setCookie(baseUrl, "smartbanner=true")
        }

        // textZoom is fixed at 100 percent, so the page text size does not follow the WebView's
        // default zoom.
        mainScreen.webView.settings.apply {
            javaScriptEnabled = true
            useWideViewPort = true
            domStorageEnabled = true
            textZoom = 100
        }

        // Use Hardware Acceleration for WebView
        mainScreen.webView.setLayerType(View.LAYER_TYPE_HARDWARE, null)

        // ===== Console logs
        mainScreen.webView.webChromeClient = object : WebChromeClient() {
            override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                // Maps console levels to android.util.Log priorities, so logSiteConsole can pick
                // the logger method. Any other level is treated as an error.
                val level = when (consoleMessage!!.messageLevel()) {
                    ConsoleMessage.MessageLevel.DEBUG -> Log.DEBUG
                    ConsoleMessage.MessageLevel.ERROR -> Log.ERROR
                    ConsoleMessage.MessageLevel.LOG -> Log.INFO
                    ConsoleMessage.MessageLevel.TIP -> Log.VERBOSE
                    ConsoleMessage.MessageLevel.WARNING -> Log.WARN
                    else -> Log.ERROR
                }

                logSiteConsole(
                    consoleMessage.message(),
                    consoleMessage.lineNumber(),
                    consoleMessage.sourceId(),
                    level
                )
                // Returning true marks the message as handled by the client.
                return true
            }

            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                setLoadProgress(newProgress)
            }

            // Stores the WebView callback in fileChooser and shows the native chooser panel. The
            // pick is answered later through onActivityResult or the close button. Returning true
            // tells WebView that the app now owns the callback.
            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                fileChooser?.setCallbackUri(filePathCallback)
                mainScreen.wrapChooser.visibility = View.VISIBLE
                return true
            }

            override fun onGeolocationPermissionsShowPrompt(
                origin: String?,
                callback: GeolocationPermissions.Callback?
            ) {
                // Grants location to each origin that asks, without a prompt. Because retain is
                // false, WebView does not remember the grant.
                callback?.invoke(origin, true, false)
            }
        }

        mainScreen.webView.webViewClient = object : WebViewClient() {

            // ===== Таймер =====
            private var currentUrl: String? = null
            // Keeps the runnable from acting twice for one load. cancelTimeout resets it for the
            // next load.
            private var timeoutFired = false
            // Bound to the main looper, so the timeout runnable touches views on the UI thread.
            private val timeoutHandler = Handler(Looper.getMainLooper())

            // Загрузка, не завершившаяся за отведённое время, считается неудачной
            private val timeoutRunnable = Runnable {
                if (!timeoutFired) {
                    timeoutFired = true
                    // Covers a timeout that fires after the views are gone.
                    if (areBindingsInitialized()) {
                        onPageLoadStoppedWith(currentUrl)
                    }
                }
            }

            // Marks the load as failed with this URL before onPageLoadStopped runs, so that call
            // schedules the network error and retry can reload this URL.
            private fun onPageLoadStoppedWith(url: String?) {
                setPendingUrl(url)
                onPageLoadStopped()
            }

            // Removes any earlier runnable first, so only the latest page start has a pending
            // timeout of Const.TIMEOUT_DOWNLOAD_MILLISECONDS.
            private fun startTimeout() {
                cancelTimeout()
                timeoutHandler.postDelayed(timeoutRunnable, Const.TIMEOUT_DOWNLOAD_MILLISECONDS)
            }

            private fun cancelTimeout() {
                timeoutFired = false
                timeoutHandler.removeCallbacks(timeoutRunnable)
            }

            // ===== WebViewClient =====

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                // Recorded for the timeout, for error reports and for the null check in
                // onPageFinished.
                currentUrl = url

                AppLogger.tag("METHOD_CALL")
                AppLogger.info(
                    """
                    |onPageLoadStarted
                    |url: $url
                    |""".trimMargin()
                )

                // Order matters: the connectivity check may stop this load, then the payment sheet
                // is hidden and the timeout is armed.
                handlePageUrl(url)
                hidePayments()
                startTimeout()
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // Cancelled first, so the timeout cannot report a page that has already finished.
                cancelTimeout()

                AppLogger.tag("METHOD_CALL")
                AppLogger.info(
                    """
                    |onPageLoadStopped
                    |url: $currentUrl
                    |""".trimMargin()
                )

                // Writes cookies to storage after each page, so the session survives if the
                // process is killed.
                cookieManager.flush()

                // currentUrl stays null until onPageStarted reports a URL, so a finish with no
                // recorded start does not touch the loader.
                if (currentUrl != null) {
                    onPageLoadStopped()
                }

                // Any URL containing status.html counts as a placed order and triggers the review
                // request.
                if (url?.contains("status.html") == true) {
                    val reviewManager = ReviewManager(this@MainActivity)
                    reviewManager.clientMadeOrder()
                    reviewManager.requestReview()
                }

                // On status and client pages the script calls back into NativeInterface with the
                // site's client phone. onClientPhone then forwards it to the messaging SDK.
                if (url?.contains("status.html") == true || url?.contains("client.html") == true) {
                    mainScreen.webView.evaluateJavascript(
                        "NativeInterface.getClientPhone(AppVars.client_phone)",
                        null
                    )
                }
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                AppLogger.tag("METHOD_CALL")
                AppLogger.info(
                    """
                        |onReceivedError
                        |url: $currentUrl
                        |error code: ${error?.errorCode}
                        |error: ${error?.description}
                        |""".trimMargin()
                )

                // Only main-frame errors count; errors in subresources are only logged. The
                // loadFailed and empty-URL checks stop a second report for a load that has already
                // been marked failed.
                if (request?.isForMainFrame == true && !loadFailed && !currentUrl.isNullOrEmpty()) {
                    cancelTimeout()
                    onPageLoadStoppedWith(currentUrl)
                }
            }

            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                val uri = request!!.url.toString().toUri()
                // True cancels the navigation because an external app took the link; false lets
                // WebView load it.
                return handleUri(uri)
            }
        }

        // JavaScript Interface for WebView
        mainScreen.webView.addJavascriptInterface(NativeInterface(object : NativeInterface.Listener {

            override fun onClientPhone(clientPhone: String?) {
                // Missing or blank phones are ignored. Otherwise the phone is sent through
                // MessagingSdk's asynchronous setUserProfile operation.
                if (clientPhone.isNullOrBlank()) return
                val customer = cloud.mindbox.mobile_sdk.models.operation.request.j_2(
                    null, null, null, null,
                    cloud.mindbox.mobile_sdk.models.operation.request.e_2(
                        null, null, null, null, null, null, null, null,
                        clientPhone,
                    ),
                )
                MessagingSdk.executeAsyncOperation(
                    applicationContext,
                    "setUserProfile",
                    customer
                )
            }

            override fun onOpenCloudTips(layoutId: String?) {
                runOnUiThread {
                    AppLogger.tag("CLOUDTIPS")
                    AppLogger.debug("Show cloudtips user with layoutId: $layoutId")
                    // An empty layoutId opens nothing. Otherwise the CloudTips page for that id
                    // opens with ACTION_VIEW in whatever app handles it.
                    if (layoutId.isNullOrEmpty()) return@runOnUiThread
                    val intent = Intent(
                        Intent.ACTION_VIEW,
                        "https://pay.cloudtips.ru/p/$layoutId".toUri()
                    )
                    startActivity(intent)
                }
            }

            // Sets up the payment state shared through App: the options, a launcher and the
            // payment id. onPayButtonClicked and the result handlers read that state later. The
            // method then swaps the skip button for the payment sheet.
            override fun onPaymentRequested(
                terminalId: Long,
                password: String,
                key: String,
                paymentId: Long,
                orderId: Int,
                amount: Long,
                clientId: String,
                email: String,
            ) {
                runOnUiThread {
                    // paymentInfo and the amount text are set here and then read later by the
                    // error reports and the payment sheet.
                    paymentInfo = "TerminalID: $terminalId, PaymentID: $paymentId, OrderID: $orderId"
                    // The amount is shown as passed, with no formatting: 1500 becomes "1500 Р".
                    mainScreen.paySum.text = "${amount} Р"

                    App.paymentOptions = createOrderOptions(orderId, amount, clientId, email)

                    // A new launcher is built for each payment from the terminal id as text and
                    // the key, and it replaces the earlier one.
                    App.launcher = Acquiring(
                        applicationContext,
                        terminalId.toString(),
                        key
                    )
                    App.paymentId = paymentId
                    // On success the result is passed to a helper. When that helper returns
                    // non-null data, the container's visibility is decided from the result and a
                    // fragment built from the data fills the container. On error the container is
                    // hidden and the error is logged.
                    App.launcher.checkTerminalInfo(
                        { result: zk.t_2? ->
                            result?.let { r ->
                                zi.b_2.c(r)?.let { data ->
                                    mainScreen.btnYandexContainer.visibility =
                                        if (zi.b_2.a(r)) View.VISIBLE else View.GONE

                                    val fragment = createYandexFragment(App.paymentOptions, data, null)

                                    // A commit after the state is saved would throw
                                    // IllegalStateException. In that case the fragment is not
                                    // added, but it is still stored in yandexFragment.
                                    if (!supportFragmentManager.isStateSaved) {
                                        supportFragmentManager.beginTransaction()
                                            .replace(mainScreen.btnYandexContainer.id, fragment)
                                            .commit()
                                    }
                                    yandexFragment = fragment
                                }
                            }
                        },
                        { error: Throwable ->
                            mainScreen.btnYandexContainer.visibility = View.GONE
                            AppLogger.error("YANDEX", error)
                        }
                    )
                    // Runs at once rather than after the terminal check, so the sheet shows while
                    // that check may still be pending.
                    hideButton()
                    showPayments()
                }
            }

            override fun onClosePayment() {
                runOnUiThread {
                    hidePayments()
                }
            }
        }), "NativeInterface")

        // The push suffix is built first. A redirect push is opened outside the app and adds
        // nothing to the URL.
        mainScreen.webView.loadUrl(
            buildAppUrl(buildPushUrlData())
        )
        // Cleared after the load call, because buildAppUrl has already read it; this makes the
        // deep link apply only once.
        deepLinkUrl = null
    }


    /**
     * Without location permission, loading waits for the REQUEST_LOCATION result. That result
     * starts the WebView whatever the user answered.
     */
    private fun initialStartup() {
        AppLogger.tag("METHOD_CALL")
        AppLogger.info("initialStartup")
        if (hasLocationPermission()) {
            initWebView()
        } else {
            requestLocationPermission()
        }
    }

    /**
     * Needs onPaymentRequested to have set App.launcher, App.paymentOptions and App.paymentId. The
     * outcome comes back with PAYMENT_REQUEST_CODE to handleCardPaymentResult.
     */
    private fun onPayButtonClicked(view: View) {
        showPaymentProgress(true)
        App.launcher.d(
            this,
            App.paymentOptions,
            Const.PAYMENT_REQUEST_CODE,
            ai.i0_2(App.paymentId)
        )
    }

    /**
     * Hides the chooser panel and lets fileChooser handle the dismissed pick.
     */
    private fun onCloseChooserClicked(view: View) {
        mainScreen.wrapChooser.visibility = View.GONE
        fileChooser?.handleClose()
    }

    /**
     * The page progress bar always follows the load; the full-screen loader bar follows only while
     * showLoader is true.
     */
    private fun setLoadProgress(progress: Int) {
        mainScreen.progressBar.progress = progress
        if (showLoader) {
            loadScreen.loadProgressBar.progress = progress
        }
    }

    private fun setPendingUrl(url: String?) {
        loadFailed = true
        pendingUrl = url
    }

    /**
     * When online and the site is not disabled in Prefs, the load goes on, the progress frame
     * shows, and pushData is cleared so that onResume will not load it again. Otherwise the load
     * is marked failed with its URL and stopped.
     */
    private fun handlePageUrl(url: String?) {
        if (Utils.isInternetConnected(this) && !Prefs.isSiteDisabled(this)) {
            pushData = null
            mainScreen.progressBarFrame.visibility = View.VISIBLE
            return
        }
        AppLogger.tag("HANDLE_URI")
        AppLogger.warn("no internet connection")
        loadFailed = true
        pendingUrl = url
        mainScreen.webView.stopLoading()
    }

    /**
     * Runs after each finished, timed-out or failed load. On failure it schedules the network
     * error: at once if the loader is hidden, or after 2000 ms over the visible loader. On the
     * first success it hides the loader, recolors the status bar and drops pendingUrl.
     */
    private fun onPageLoadStopped() {
        // Получаем кастомный класс Application
        val app = applicationContext as App
        app.sendInfoToAppMetrika()

        mainScreen.progressBarFrame.visibility = View.GONE

        if (isSendingToken && !loadFailed) {
            isSendingToken = false
            val token = CloudMessagingHandler.getNewToken(this)
            if (token != null) {
                CloudMessagingHandler.setCurrentToken(this, token)
            }
        }

        if (loadFailed) {
            val delay = if (loadScreen.loadScreen.visibility == View.GONE) 0L
            else 2000L

            // Uses a daemon Timer thread. The task returns to the UI thread, and showNetworkError
            // checks bindings because the activity may be gone by then.
            val timer = Timer("ReloadScreen", true)
            timer.schedule(object : TimerTask() {
                override fun run() {
                    runOnUiThread {
                        showNetworkError()
                    }
                }
            }, delay)

            // Cleared right after scheduling, so the next load starts fresh while the error still
            // appears.
            loadFailed = false

        } else if (showLoader) {
            setStatusBarColorRes(R.color.light_grey)
            loadScreen.loadScreen.visibility = View.GONE
            loadScreen.loadProgressBar.fadeOut()
            showLoader = false
            pendingUrl = null
        }
    }

    /**
     * Does nothing without the photo-upload permissions. The permission flow calls it again after
     * a grant.
     */
    @Suppress("DEPRECATION")
    private fun openCamera() {
        // Проверяем, предоставлены ли разрешения на доступ к файлам
        if (Utils.hasPermissions(this, Const.PERMISSIONS_PHOTOUPLOAD)) {
            val photoPickerIntent = fileChooser?.createImageCaptureIntent()
            // Запускаем Activity для выбора файла
            if (photoPickerIntent != null) {
                startActivityForResult(photoPickerIntent, Const.REQUEST_PHOTO_CAMERA)
            }
            // The panel is hidden even when no capture intent could be built.
            mainScreen.wrapChooser.visibility = View.GONE
        }
    }

    /**
     * Needs no permission check and always hides the chooser panel.
     */
    @Suppress("DEPRECATION")
    private fun openFileManager() {
        val photoPickerIntent = fileChooser?.createContentIntent()
        if (photoPickerIntent != null) {
            startActivityForResult(photoPickerIntent, Const.REQUEST_FILE_MANAGER)
        }
        mainScreen.wrapChooser.visibility = View.GONE
    }

    /**
     * A uniqueKey extra marks a push from the messaging SDK, and the click is reported to
     * MessagingSdk.
     */
    private fun handleUniqueKey(intent: Intent?) {
        val key = intent?.getStringExtra("uniqueKey")
        if (key != null) {
            MessagingSdk.onPushClicked(applicationContext, key, null)
        }
    }

    /**
     * true shows the spinner, hides the content and the close button, and blocks back. false
     * reverses all of these except the waiting text, which stays set.
     */
    private fun showPaymentProgress(show: Boolean) {
        mainScreen.textPayment.text = "Подождите ..."
        mainScreen.paymentProgress.visibility = if (show) View.VISIBLE else View.GONE
        mainScreen.wrapPaymentContent.visibility = if (show) View.GONE else View.VISIBLE
        mainScreen.closePaymentButton.visibility = if (show) View.GONE else View.VISIBLE
        setBackBlocked(show)
    }

    /**
     * The notification prompt is launched without waiting for an answer, and the WebView starts at
     * once. Below Android 13 there is no prompt.
     */
    private fun requestNotificationsAndStart() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getPermissionLauncher().launch(android.Manifest.permission.POST_NOTIFICATIONS)
        }
        initWebView()
    }

    /**
     * If the loader is gone, it is faded back in and its bar fades out with no delay. Over a
     * loader that is still visible, the bar fades out after 400 ms. The error container then fades
     * in.
     */
    private fun showError() {
        if (!areBindingsInitialized()) return

        val delay =
            if (loadScreen.loadScreen.visibility == View.GONE) 0L
            else 400L

        if (loadScreen.loadScreen.visibility == View.GONE) {
            hideLoadScreen()
        }

        if (loadScreen.videoLogoPlaceholderEnd.visibility == View.GONE) {
            loadScreen.videoLogoPlaceholderEnd.visibility = View.VISIBLE
        }

        loadScreen.loadProgressBar.fadeOut(delay = delay)
        loadScreen.containerError.fadeIn()
    }

    /**
     * Sets the error texts and the retry handler on every call, then reuses showError for the
     * fade.
     */
    private fun showNetworkError() {
        if (!areBindingsInitialized()) return

        setStatusBarColorRes(R.color.status_bar_splash_color)
        loadScreen.tvError.setText(R.string.error_network_text)
        loadScreen.btnError.setText(R.string.error_network_button)

        loadScreen.btnError.setOnClickListener {
            onRetryClicked(this, it)
        }

        showError()
    }

    /**
     * Before the first successful version check, a retry waits 1000 ms and runs checkVersion
     * again. After that, it reloads pendingUrl, else the WebView's original URL, else baseUrl, and
     * then brings the loader back.
     */
    private fun onRetryClicked(activity: MainActivity, view: View) {
        activity.loadScreen.containerError.fadeOut()

        // Reset before reloading, so the new load drives the loader again and can report a failure
        // again.
        activity.loadScreen.loadProgressBar.progress = 0
        activity.loadFailed = false
        activity.showLoader = true

        if (activity.firstLaunch) {
            val timer = Timer("ReloadScreen_VersionCheck", true)
            timer.schedule(object : TimerTask() {
                override fun run() {
                    activity.runOnUiThread {
                        activity.checkVersion()
                    }
                }
            }, 1000L)
        } else {
            val url = activity.pendingUrl
                ?: activity.mainScreen.webView.originalUrl
                ?: activity.baseUrl

            AppLogger.tag("HANDLE_URI")
            AppLogger.debug("reload url: $url")

            activity.mainScreen.webView.loadUrl(url)
            activity.resetLoadScreen()
        }
    }

    /**
     * Brings the full-screen loader back, but only when it is gone. It hides the page progress
     * frame first.
     */
    private fun hideLoadScreen() {
        if (!areBindingsInitialized()) return

        if (loadScreen.loadScreen.visibility == View.GONE) {
            mainScreen.progressBarFrame.visibility = View.GONE
            loadScreen.loadScreen.fadeIn()
            loadScreen.loadProgressBar.fadeIn()
        }
    }

    /**
     * Starts from alpha 0, so the fade-in runs even if the view was partly faded.
     * setListener(null) removes the end listener set in hidePayments, which would otherwise hide
     * the views when this fade ends.
     */
    private fun showPayments() {
        mainScreen.wrapPayment.visibility = View.VISIBLE
        mainScreen.wrapPaymentButton.apply {
            alpha = 0f
            visibility = View.VISIBLE

            animate()
                .alpha(1f)
                .setDuration(600)
                .setListener(null)
        }
    }

    /**
     * Shows the loader again with its bar reset to 0 and fades out the error container; retry
     * calls this after starting the reload.
     */
    private fun resetLoadScreen() {
        if (!areBindingsInitialized()) return
        hideLoadScreen()
        loadScreen.loadProgressBar.fadeIn()
        loadScreen.loadProgressBar.progress = 0
        loadScreen.containerError.fadeOut()
    }

    /**
     * There are three cases. If the permission is granted, the camera opens. If a rationale should
     * be shown, a dialog explains first and asks on confirm. Otherwise the app asks directly. The
     * answer returns to onRequestPermissionsResult as REQUEST_PHOTO_CAMERA.
     */
    private fun requestFilePermission() {
        when {
            Utils.hasPermissions(this, Const.PERMISSIONS_PHOTOUPLOAD) -> openCamera()
            Utils.shouldShowRationale(this, Const.PERMISSIONS_PHOTOUPLOAD) -> AlertDialog.Builder(this, R.style.AppTheme_RequestDialog)
                .setMessage(R.string.permission_request_rationale_fileupload)
                .setPositiveButton("Предоставить") { _, _ ->
                    Utils.requestPermissions(
                        this,
                        Const.PERMISSIONS_PHOTOUPLOAD,
                        Const.REQUEST_PHOTO_CAMERA
                    )
                }
                .setNegativeButton("Закрыть") { _, _ -> }
                .setCancelable(false).also {
                    // show() is skipped while the activity is finishing, so the dialog is not
                    // attached to a closing window.
                    if (!isFinishing) it.show()
                }
            else -> Utils.requestPermissions(this, Const.PERMISSIONS_PHOTOUPLOAD, Const.REQUEST_PHOTO_CAMERA)
        }
    }

    /**
     * Queues a one-time PushOpenWorker run that waits for any network connection. The message and
     * campaign ids are its input data. WorkManager keeps queued work across process restarts.
     */
    private fun enqueuePushOpenWork(context: Context, messageId: String, pushCampaignId: String) {
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()
        val data = Data.Builder().apply {
            putString("messageId", messageId)
            putString("pushCampaignId", pushCampaignId)
        }.build()
        val work = OneTimeWorkRequestBuilder<PushOpenWorker>()
            .setInputData(data)
            .setConstraints(constraints)
            .build()

        AppLogger.tag("PUSH_OPEN_WORK")
        AppLogger.debug(
            """
            |enqueue task with data:
            |${data.keyValueMap}
            |""".trimMargin()
        )

        val instance = WorkManager.getInstance(context)
        instance.enqueue(work)
    }

    /**
     * Prepares the splash video. Both its completion and a media error lead to checkVersion, and
     * the error path also reports what and extra to AppMetrica. Playback itself starts from
     * onResume.
     */
    private fun init() {
        PushTokenManager.getStartedToken(this, "https://shop.example/")
        loadScreen.containerError.visibility = View.GONE

        // An android.resource URI built from the package name and the raw resource id lets the
        // video view play the bundled logo.
        val videoUri = "android.resource://$packageName/${R.raw.logo_autoload}".toUri()
        splashVideoController.initViews(
            applicationContext,
            videoUri,
            {
                checkVersion()
            },
            { what: Int, extra: Int ->
                YandexMetrica.reportEvent("media_error", mapOf(
                    "what" to what,
                    "extra" to extra
                ))
                checkVersion()
            }
        )

        setStatusBarColorRes(R.color.status_bar_splash_color)
    }

    /**
     * Checks connectivity only. When offline it shows the network error. When online it starts up
     * and clears firstLaunch, so later retries reload pages instead of checking again.
     */
    private fun checkVersion() {
        if (!Utils.isInternetConnected(this)) {
            AppLogger.tag("CHECK_VERSION")
            AppLogger.warn("no internet connection")
            showNetworkError()
        } else {
            initialStartup()
            firstLaunch = false
        }
    }

    /**
     * clientId must have at least 32 characters: substring(32) keeps everything from index 32 on.
     * A 40-character id keeps its last 8 characters, exactly 32 gives an empty string, and a
     * shorter id throws.
     */
    private fun createOrderOptions(orderId: Int, amount: Long, clientId: String, email: String): PaymentOptions {
        return PaymentOptions().setOptions {
            orderOptions {
                q(orderId.toString())
                p(kl.b0_2.a(amount))
            }
            customerOptions {
                j(clientId.substring(32))
                k(email)
                i("NO")
            }
            m {
                G(xh.b_2(xh.d_2.RU))
                m(true)
                k(vi.e_2.DISABLED)
            }
        }
    }

    /**
     * The lambda that takes a Throwable reports the error to AppMetrica with paymentInfo and shows
     * a toast. handleYandexSuccess is passed as the last callback, and theme is passed through
     * unchanged.
     */
    private fun createYandexFragment(
        paymentOptions: PaymentOptions,
        yandexPayData: zi.c_2,
        theme: Int?
    ): yi.f_2 {
        return yi.c_2.c(
            App.launcher,
            this,
            yandexPayData,
            paymentOptions,
            Const.YANDEX_PAY_REQUEST_CODE,
            true,
            false,
            theme,
            { error: Throwable ->
                YandexMetrica.reportError("Yandex.Pay Payment", paymentInfo, error)
                Toast.makeText(this, "Ошибка оплаты. Повторите позднее", Toast.LENGTH_SHORT).show()
            },
            { /* Empty */ },
            ::handleYandexSuccess,
        )
    }

    /**
     * Returns "&push=" plus the URL-encoded JSON, or null. A push of type redirect instead opens
     * its url outside the app and is cleared, which gives null. For example, {"a":1} becomes
     * &push=%7B%22a%22%3A1%7D.
     */
    private fun buildPushUrlData(): String? {
        var urlData: String? = null
        pushData?.let {
            val pushDataModel = Gson().fromJson(it, PushDataModel::class.java)
            if (pushDataModel.type == "redirect") {
                pushDataModel.url?.let { url -> tryOpenUrlExternal(url.toUri(), true) }
                pushData = null
            } else {
                urlData = "&push=" + URLEncoder.encode(it, "UTF-8")
            }
        }
        return urlData
    }

    /**
     * Starts from deepLinkUrl or baseUrl, forces https, appends app=android and then the raw push
     * suffix. A base with no query plus the suffix "&push=X" ends in ?app=android&push=X. The
     * suffix begins with &, so it depends on app being added before it.
     */
    private fun buildAppUrl(pushUrlData: String?): String {
        val baseUrlBuilder = (deepLinkUrl ?: baseUrl).toUri().buildUpon()
        baseUrlBuilder.scheme("https")
        baseUrlBuilder.appendQueryParameter("app", "android")
        val url = baseUrlBuilder.build().toString() + (pushUrlData ?: "")

        AppLogger.tag("HANDLE_URI")
        AppLogger.debug("app baseUrl: $url")

        return url
    }

    /**
     * Shown after the camera permission is denied. It offers to open this app's system details
     * page, addressed by a package URI.
     */
    private fun showSettingsDialog() {
        AlertDialog.Builder(this, R.style.AppTheme_RequestDialog)
            .setMessage(R.string.permission_request_rationale_fileupload_settings)
            .setPositiveButton("Перейти в настройки") { _, _ ->
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                    val uri = Uri.fromParts("package", packageName, null)
                    data = uri
                    startActivity(this)
                }
            }
            .setNegativeButton("Закрыть") { _, _ -> }
            .setCancelable(true)
            .also { if (!isFinishing) it.show() }
    }

    private fun logSiteConsole(message: String, lineNum: Int, sourceId: String, level: Int) {
        AppLogger.tag("SITE_CONSOLE")
        val logMessage = "$message - From line $lineNum of $sourceId"
        when (level) {
            Log.DEBUG -> AppLogger.debug(logMessage)
            Log.ERROR -> AppLogger.error(logMessage)
            Log.INFO -> AppLogger.info(logMessage)
            Log.VERBOSE -> AppLogger.verbose(logMessage)
            Log.WARN -> AppLogger.warn(logMessage)
            else -> AppLogger.error(logMessage)
        }
    }

    /**
     * RESULT_OK sends the WebView to payment/success.html under baseUrl. Result code 500 is
     * reported with the serialized error extra and a toast. Any other code changes nothing.
     */
    @Suppress("DEPRECATION")
    private fun handleCardPaymentResult(resultCode: Int, data: Intent?) {
        when (resultCode) {
            RESULT_OK -> {
                showPaymentProgress(false)
                mainScreen.webView.loadUrl(baseUrl + "payment/success.html")
            }
            RESULT_CANCELED -> showPaymentProgress(false)
            500 -> {
                YandexMetrica.reportError("Card Payment", paymentInfo, data?.getSerializableExtra("extra_error") as Throwable?)
                Toast.makeText(this, "Ошибка оплаты. Повторите позднее", Toast.LENGTH_SHORT).show()
                showPaymentProgress(false)
            }
        }
    }

    /**
     * Follows the card handler, except that the 500 branch uses as?, so an extra that is not a
     * Throwable is reported as null. That branch also leaves the progress view as it is.
     */
    @Suppress("DEPRECATION")
    private fun handleYandexPayResult(resultCode: Int, data: Intent?) {
        when (resultCode) {
            RESULT_OK -> {
                showPaymentProgress(false)
                mainScreen.webView.loadUrl(baseUrl + "payment/success.html")
            }
            RESULT_CANCELED -> showPaymentProgress(false)
            500 -> {
                AppLogger.info(data.toString())
                data?.getSerializableExtra("extra_error").let { error ->
                    YandexMetrica.reportError("Yandex.Pay Payment", paymentInfo, error as? Throwable)
                }
                Toast.makeText(this, "Ошибка оплаты. Повторите позднее", Toast.LENGTH_SHORT).show()
                data?.getSerializableExtra("extra_error")?.let{ if (it is Throwable) it.printStackTrace() }
            }
        }
    }

    /**
     * An OK result with data is parsed, and a null parse ends with a toast. Otherwise a further
     * flow starts. Its listener shows errors, passes a returned state back to the launcher with
     * PAYMENT_REQUEST_CODE so it ends in handleCardPaymentResult, or loads the success page. Any
     * result that is not a cancel shows a toast; a cancel only clears the progress.
     */
    private fun handleGooglePayResult(resultCode: Int, data: Intent?) {
        when {
            data != null && resultCode == RESULT_OK && "gms" == "gms" -> {
                val resultData = ui.i_2.a(data) ?: run {
                    Toast.makeText(this, "Ошибка оплаты. Повторите позднее", Toast.LENGTH_SHORT).show()
                    return
                }

                App.payLauncher = App.launcher.b(
                    App.paymentId,
                    ei.d_2(resultData)
                ).N(object : hi.d_2() {
                    override fun a(throwable: Throwable, paymentId: Long?) {
                        AppLogger.error("Ошибка платежа gPay", throwable)
                        Toast.makeText(this@MainActivity, "Ошибка оплаты. Повторите позднее", Toast.LENGTH_SHORT).show()
                        showPaymentProgress(false)
                    }

                    override fun c(state: ai.b_2) {
                        App.launcher.d(
                            this@MainActivity,
                            App.paymentOptions,
                            Const.PAYMENT_REQUEST_CODE,
                            state
                        )
                    }

                    override fun d(paymentId: Long, cardId: String?, rebillId: String?) {
                        showPaymentProgress(false)
                        mainScreen.webView.loadUrl(baseUrl + "payment/success.html")
                    }

                    override fun b(state: hi.g_2?) {}
                }).L()
            }
            resultCode != RESULT_CANCELED -> {
                Toast.makeText(this, "Ошибка оплаты. Повторите позднее", Toast.LENGTH_SHORT).show()
                showPaymentProgress(false)
            }
            else -> showPaymentProgress(false)
        }
    }

    /**
     * Called from onCreate and onNewIntent. A VIEW intent sets deepLinkUrl only when its host
     * matches baseUrl's host, ignoring case; other hosts give null. pushData is always replaced
     * from the extra, so an intent with no push data clears it.
     */
    private fun handleIntent(intent: Intent?) {
        if (intent?.action == Intent.ACTION_VIEW) {
            val uri: Uri? = intent.data
            val baseHost = baseUrl.toUri().host
            deepLinkUrl = uri
                ?.takeIf { baseHost != null && baseHost.equals(it.host, ignoreCase = true) }
                ?.toString()
            AppLogger.tag("INTENT_ON_URL_NAVIGATION")
            AppLogger.debug("url: $deepLinkUrl")
        }

        pushData = intent?.getStringExtra(Const.INTENT_NOTIFICATION_DATA_KEY)
        if (pushData == "{}") pushData = null
        AppLogger.tag("INTENT_PUSH_DATA")
        AppLogger.debug("data: $pushData")

        val isOpenFromPush = intent?.getBooleanExtra("isNotificationOpenAction", false)
        val pushMessageId = intent?.getStringExtra("messageId")
        val pushCampaignId = intent?.getStringExtra("pushCampaignId")
        // Only push-open intents that carry both ids queue the open-report work.
        if (isOpenFromPush == true && pushMessageId != null && pushCampaignId != null) {
            enqueuePushOpenWork(applicationContext, pushMessageId, pushCampaignId)
        }
    }

    /**
     * Order matters: bindings come before any use of views, baseUrl is set before handleIntent
     * reads its host, and init comes last because it starts the splash that leads to the first
     * load.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        initBindings()
        setContentView(getMainBinding().root)

        CloudMessagingManager.subscribeToTopic(
            applicationContext,
            Const.NOTIFICATION_DEFAULT_TOPIC
        )

        handleUniqueKey(intent)

        fileChooser = FileChooser(applicationContext)

        with(mainScreen) {
            wrapPayment.visibility = View.GONE
            wrapChooser.visibility = View.GONE
        }

        // Initialize Base URL of Web App
        baseUrl = "https://shop.example/"

        handleIntent(intent)

        // Set click listeners
        with(mainScreen) {
            payCard.stateListAnimator = null
            payCard.setOnClickListener { onPayButtonClicked(it) }
            closePaymentButton.setOnClickListener { hidePayments() }

            closeChooserButton.setOnClickListener { onCloseChooserClicked(it) }
            btnCamera.setOnClickListener { requestFilePermission() }
            btnGallery.setOnClickListener { openFileManager() }
        }

        // Enable Chrome DevTools debugging in debug builds
        if (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) {
            WebView.setWebContentsDebuggingEnabled(true)
        }

        init()
    }

    /**
     * Runs after onCreate and before onResume. On a recreated activity firstLaunch is true again,
     * so the restored page is used by buildAppUrl when initWebView runs after the splash.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // The page shown before loads again as a site link does; the site stays the base.
        deepLinkUrl = savedInstanceState.getString("webViewBundle")

        if (deepLinkUrl?.startsWith(baseUrl) != true) {
            deepLinkUrl = null
        }
    }

    /**
     * Stores the current WebView URL under the key that onRestoreInstanceState reads, and also
     * stores the Yandex Pay fragment when one exists.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("webViewBundle", mainScreen.webView.url)
        yandexFragment?.let { supportFragmentManager.putFragment(outState, Const.YANDEX_PAY_FRAGMENT_KEY, it) }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops the chooser reference together with the activity.
        fileChooser = null
    }

    /**
     * Later links and pushes reach this same activity. handleIntent updates deepLinkUrl and
     * pushData, which onResume then loads.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        MessagingSdk.onNewIntent(intent)
        handleUniqueKey(intent)
        handleIntent(intent)
    }

    override fun onPause() {
        super.onPause()
        // Cookies are flushed before the WebView pauses, so they are stored even if the process is
        // killed in the background.
        cookieManager.flush()
        mainScreen.webView.onPause()
    }

    override fun onResume() {
        super.onResume()
        mainScreen.webView.onResume()
        splashVideoController.onResume()

        // Only one branch runs per resume: first launch starts the splash, else pending push data
        // reloads with its suffix, else a deep link reloads. A redirect push gives a null suffix,
        // so nothing is reloaded for it.
        when {
            firstLaunch -> {
                AppLogger.tag("CHECK_VERSION")
                AppLogger.info("onResume checkVersion")
                splashVideoController.start()
            }
            pushData != null -> {
                AppLogger.tag("PUSH_DATA")
                AppLogger.debug("resume with push data $pushData")
                buildPushUrlData()?.let { mainScreen.webView.loadUrl(buildAppUrl(it)) }
            }
            deepLinkUrl != null -> {
                mainScreen.webView.loadUrl(buildAppUrl(""))
                deepLinkUrl = null
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // A location result starts the app whatever was answered. For the camera, only an explicit
        // denial of the first permission opens the settings dialog. Anything else, including an
        // empty result from a cancelled request, tries openCamera, which checks the permissions
        // again.
        when (requestCode) {
            Const.REQUEST_LOCATION -> {
                requestNotificationsAndStart()
            }
            Const.REQUEST_PHOTO_CAMERA -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_DENIED)
                    showSettingsDialog()
                else openCamera()
            }
        }
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Routes by request code, and code 5 goes to handleGooglePayResult. Both file request
        // codes go to fileChooser with their result code, whether or not anything was picked.
        when (requestCode) {
            Const.PAYMENT_REQUEST_CODE -> handleCardPaymentResult(resultCode, data)
            5 -> handleGooglePayResult(resultCode, data)
            Const.YANDEX_PAY_REQUEST_CODE -> handleYandexPayResult(resultCode, data)
            Const.REQUEST_PHOTO_CAMERA -> fileChooser?.handleFileChooserResult(data, resultCode)
            Const.REQUEST_FILE_MANAGER -> fileChooser?.handleFileChooserResult(data, resultCode)
        }
    }

    // Helper methods
    private fun setStatusBarColorRes(@ColorRes colorRes: Int) {
        // Resolves the color resource through the activity context and sets it directly on the
        // window.
        window.statusBarColor = getColor(colorRes)
    }

    companion object
}
