/*
 * Hosts the shop's mobile web site in a WebView and connects it to native features: card, SBP and
 * T-Pay payments, QR scanning, file upload, haptics, sharing and notification links. Startup runs
 * onCreate, then init, then the splash video's prepared or error callback, then
 * checkInternetConnection, then initialStartup, then the geolocation permission step, and finally
 * initWebView, which installs the clients and the JavaScript bridge and loads the first URL. Page
 * callbacks switch between the splash, the error screen and the site using the shared flags
 * isSplashLoading, isLoadError and failingUrl. The page starts a payment through the bridge, which
 * fills App-wide payment state that the pay buttons read when they launch a payment contract. Deep
 * links, restored state and push data are stored first and delivered on the next page finish or
 * resume.
 */
package com.selrimex.peldalor.android

import acquiring.Acquiring
import android.Manifest
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Message
import android.os.VibrationEffect
import android.os.Vibrator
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
import androidx.activity.result.ActivityResultLauncher
import androidx.annotation.ColorRes
import androidx.appcompat.app.AlertDialog
import androidx.core.app.NotificationManagerCompat
import androidx.core.net.toUri
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import cardpay.CardPaymentCanceled
import cardpay.CardPaymentContract
import cardpay.CardPaymentError
import cardpay.CardPaymentResult
import cardpay.CardPaymentStartData
import cardpay.CardPaymentSuccess
import com.google.gson.Gson
import com.selrimex.peldalor.android.api.models.PushDataModel
import com.selrimex.peldalor.android.filechooser.FileChooser
import com.selrimex.peldalor.android.helpers.Const
import com.selrimex.peldalor.android.helpers.PayData
import com.selrimex.peldalor.android.helpers.Prefs
import com.selrimex.peldalor.android.helpers.Utils
import com.selrimex.peldalor.android.helpers.fadeIn
import com.selrimex.peldalor.android.helpers.fadeOut
import com.selrimex.peldalor.android.push.CloudMessagingManager
import com.selrimex.peldalor.android.push.PushTokenManager
import com.selrimex.peldalor.android.scanner.ScannerActivity
import com.selrimex.peldalor.android.services.CloudMessagingHandler
import com.selrimex.peldalor.android.services.InAppUpdateManager
import com.selrimex.peldalor.android.services.PushOpenWorker
import com.yandex.metrica.YandexMetrica
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import logging.Logger
import messaging.MessagingSdk
import payment.PaymentOptions
import sbp.SbpPaymentCanceled
import sbp.SbpPaymentContract
import sbp.SbpPaymentError
import sbp.SbpPaymentResult
import sbp.SbpPaymentStartData
import sbp.SbpPaymentStopped
import sbp.SbpPaymentSuccess
import tpay.TpayPayment
import java.util.Timer
import java.util.TimerTask
import kotlin.concurrent.schedule

/**
 * Works through the view holders mainScreen and loadScreen, which this class uses but does not
 * declare; the methods that begin with a bindingsNotNull check return early while those holders
 * are not ready.
 */
class MainActivity : BaseActivity() {

    /**
     * Assigned in onCreate before anything reads it, so reading it earlier throws. handleUri also
     * uses it as a prefix: any URL starting with it is always loaded inside the WebView.
     */
    internal lateinit var baseUrl: String

    /**
     * Stays true until the first successful connectivity check has started initialStartup. The
     * retry button uses it to choose between rerunning that check and reloading the failed page,
     * and onResume uses it to start the splash.
     */
    private var isInitialStartup = true
    /**
     * True while the splash is shown, so page progress is mirrored into the splash bar. The first
     * error-free page finish clears it, and the retry button sets it again.
     */
    private var isSplashLoading = true
    /**
     * Set by a main-frame load error, or by onPageLoadStarted when the device is offline or the
     * site is disabled. onPageLoadStopped reads it to schedule the error screen and then clears
     * it.
     */
    private var isLoadError = false
    /**
     * When true and a page finishes without error, onPageLoadStopped sends a new push token once
     * and clears the flag.
     */
    private var isSendingToken = false
    /**
     * URL of the last failed main-frame load. The retry button reloads it before falling back to
     * the WebView's originalUrl and then baseUrl. It is cleared after the first successful splash
     * load.
     */
    private var failingUrl: String? = null
    /**
     * A link to open inside the site. It comes from an ACTION_VIEW intent or from restored state,
     * and is set to null once it has been loaded or sent to the page.
     */
    private var appLinkingUrl: String? = null
    /**
     * Passed to the T-Pay start data; "2.0" is used when it is null.
     */
    internal var version: String? = null
    /**
     * Raw JSON from the notification extra; "{}" is treated as no data. It is cleared when a page
     * finishes and when onResume has used it.
     */
    private var intentPushData: String? = null

    /**
     * Process-wide cookie store. Cookies set through it are written to disk by the flush in
     * onPause.
     */
    private val cookieManager = CookieManager.getInstance()

    /**
     * Created in onCreate and dropped in onDestroy. It holds the WebView's pending file callback
     * between onShowFileChooser and the camera, gallery or close action.
     */
    private var fileChooser: FileChooser? = null
    /**
     * Set by every payment success handler so that the next onResume skips its refresh script
     * once, because the page is already being reloaded or told about the payment.
     */
    private var isResumeAfterPaymentActivity = false
    /**
     * Built once, after the first successful page. It is registered at the end of every onResume
     * and unregistered in every onPause.
     */
    private var serviceEventReceiver: BroadcastReceiver? = null

    // SBP Quick pay
    private var sbpFastPay = false

    // Scanner activity
    private var scannerTitle: String = ""
    /**
     * Together with scannerTitle, holds the text the page supplied for the scanner screen; both
     * are passed as extras when the scanner starts.
     */
    private var scannerDesc: String = ""

    // Payments info
    private var payData: PayData? = null
    /**
     * Read by createPaymentOptions as the order description, so every caller sets it before
     * building options. Example: login T1, payId 5 and order A give "TerminalID: T1, PaymentID: 5,
     * OrderID: A".
     */
    private var paymentInfoPayload: String = ""

    // Push permission
    private var hasNotificationPermission: Boolean? = false

    /**
     * Built on first access without locking, which is fine because only main-thread lifecycle code
     * touches it. The first access comes after initBindings, so the loadScreen views it wraps
     * already exist.
     */
    private val splashAnimator: SplashAnimator by lazy(LazyThreadSafetyMode.NONE) {
        SplashAnimator(
            loadScreen.videoLogo,
            loadScreen.videoLogoPlaceholderStart,
            loadScreen.videoLogoPlaceholderEnd
        )
    }

    // Оплата СБП
    internal val sbpFormPayment: ActivityResultLauncher<SbpPaymentStartData> =
        registerForActivityResult(SbpPaymentContract) { result: SbpPaymentResult ->
            when (result) {
                is SbpPaymentSuccess -> {
                    // Success hides the payment overlay and moves the page on. With no
                    // onSuccessAction the base URL reloads; otherwise the page's own script runs
                    // in place of the reload.
                    progressPaymentVisibly(false)
                    hidePayments()
                    // Prevents the onResume that follows the payment screen from sending the
                    // refresh script on top of the reload or success script.
                    isResumeAfterPaymentActivity = true
                    if (App.onSuccessAction.isNullOrBlank()) {
                        mainScreen.webView.loadUrl(baseUrl)
                    } else {
                        mainScreen.webView.evaluateJavascript(App.onSuccessAction, null)
                    }
                }

                is SbpPaymentCanceled -> {
                    // Only the spinner is removed, and the overlay content comes back, so the user
                    // can choose another payment method.
                    progressPaymentVisibly(false)
                }

                is SbpPaymentError -> {
                    // Shows a short toast telling the user the payment failed and to try again
                    // later, then restores the overlay exactly as a cancel does.
                    Toast.makeText(this, "Ошибка оплаты. Повторите позднее", Toast.LENGTH_SHORT)
                        .show()
                    progressPaymentVisibly(false)
                }

                is SbpPaymentStopped -> {
                    // A stopped SBP flow ends the same way as a cancel.
                    progressPaymentVisibly(false)
                }
            }
        }

    // Оплата T-Pay
    private val tPayFormPayment: ActivityResultLauncher<TpayPayment.StartData> =
        registerForActivityResult(TpayPayment.Contract) { result: TpayPayment.Result ->
            when (result) {
                is TpayPayment.Success -> {
                    // Same outcome handling as the SBP launcher, but the T-Pay result has no
                    // stopped case.
                    progressPaymentVisibly(false)
                    hidePayments()
                    isResumeAfterPaymentActivity = true
                    if (App.onSuccessAction.isNullOrBlank()) {
                        mainScreen.webView.loadUrl(baseUrl)
                    } else {
                        mainScreen.webView.evaluateJavascript(App.onSuccessAction, null)
                    }
                }

                is TpayPayment.Canceled -> {
                    progressPaymentVisibly(false)
                }

                is TpayPayment.Error -> {
                    Toast.makeText(this, "Ошибка оплаты. Повторите позднее", Toast.LENGTH_SHORT)
                        .show()
                    progressPaymentVisibly(false)
                }
            }
        }

    // Payments
    private val mainFormPayment: ActivityResultLauncher<CardPaymentStartData> =
        registerForActivityResult(CardPaymentContract) { result: CardPaymentResult ->
            when (result) {
                is CardPaymentCanceled -> {
                    // Card results follow the same three outcomes as the other launchers.
                    progressPaymentVisibly(false)
                }

                is CardPaymentError -> {
                    Toast.makeText(this, "Ошибка оплаты. Повторите позднее", Toast.LENGTH_SHORT)
                        .show()
                    progressPaymentVisibly(false)
                }

                is CardPaymentSuccess -> {
                    progressPaymentVisibly(false)
                    hidePayments()
                    isResumeAfterPaymentActivity = true
                    if (App.onSuccessAction.isNullOrBlank()) {
                        mainScreen.webView.loadUrl(baseUrl)
                    } else {
                        mainScreen.webView.evaluateJavascript(App.onSuccessAction, null)
                    }
                }
            }
        }

    /**
     * When offline, it shows the network error screen; its retry button calls this method again
     * after one second while isInitialStartup is still true. When online, it starts the WebView
     * path and clears isInitialStartup, so later retries reload the failed page instead of
     * repeating this check.
     */
    internal fun checkInternetConnection() {
        if (!Utils.isInternetConnected(this)) {
            Logger.tag("CHECK_VERSION")
            Logger.warn("no internet connection")
            showErrorNetwork()
        } else {
            initialStartup()
            isInitialStartup = false
        }
    }

    /**
     * Builds order and customer options only; callers add the terminal login and key afterwards
     * with setTerminalParams. The description comes from paymentInfoPayload, so that field must
     * already describe this order.
     */
    private fun createPaymentOptions(
        orderId: String,
        payId: Long,
        amount: Long,
        clientId: String,
        email: String
    ): PaymentOptions {
        return PaymentOptions().setOptions {
            orderOptions {
                this.orderId = orderId
                this.amount = amount
                this.paymentId = payId
                description = paymentInfoPayload
            }
            customerOptions {
                customerKey = clientId
                this.email = email
            }
        }
    }

    /**
     * Returns a URL for the WebView to load from the stored push JSON, or null. With no data it
     * returns null. A "redirect" push is handed to tryOpenUrlExternal and always returns null. For
     * any other type the URL is returned only when tryOpenUrlExternal gives false; a true result
     * yields null.
     */
    private fun getPushUrlData(): String? {
        var result: String? = null
        val data = intentPushData
        if (data != null) {
            // Gson throws on malformed JSON, and this method does not catch it.
            val push = Gson().fromJson(data, PushDataModel::class.java)
            when (push.type) {
                "redirect" -> {
                    push.url?.let {
                        tryOpenUrlExternal(it.toUri(), true)
                    }
                }

                else -> {
                    result = push.url?.toUri()?.let {
                        if (tryOpenUrlExternal(it, false)) {
                            null
                        } else {
                            push.url
                        }
                    }
                }
            }
        }
        return result
    }

    /**
     * The local baseUrl hides the field: a pending appLinkingUrl takes precedence over the site
     * base. With no push URL, the result is that base with its scheme forced to https and an
     * app=android query parameter added; for example, a base ending in / gets ?app=android after
     * the slash.
     */
    private fun getUrl(pushUrlData: String?): String {
        val baseUrl: String = appLinkingUrl ?: baseUrl

        val uri = baseUrl.toUri().buildUpon().apply {
            scheme("https")
            appendQueryParameter("app", "android")
        }.build().toString().plus(pushUrlData ?: "")

        // A non-empty push URL is returned exactly as given, without the scheme change or the app
        // parameter.
        val url: String = if (pushUrlData.isNullOrEmpty()) {
            uri
        } else {
            pushUrlData
        }

        Logger.tag("HANDLE_URI")
        Logger.debug("app baseUrl: $url")
        return url
    }

    /**
     * Shown after the camera permission is denied. The positive button opens this app's system
     * details page, where the permission can be granted by hand.
     */
    private fun grandPermissionOnSettings() {
        val builder = AlertDialog.Builder(this, R.style.AppTheme_RequestDialog)
            .setMessage(R.string.permission_request_rationale_fileupload_settings)
            .setPositiveButton("Перейти в настройки") { _, _ ->
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                val uri: Uri = Uri.fromParts("package", packageName, null)
                intent.setData(uri)
                this.startActivity(intent)
            }
            .setNegativeButton("Закрыть") { _, _ ->
            }
            .setCancelable(true)
        // Showing a dialog on a finishing activity can fail with a window token error, so in that
        // case the dialog is skipped.
        if (!isFinishing) {
            builder.show()
        }
    }

    /**
     * Maps the Android log priority chosen in onConsoleMessage to a Logger call: VERBOSE through
     * WARN map to their own levels, and ERROR or any other value goes to error.
     */
    private fun handleConsoleMessage(message: String, lineNumber: Int, sourceId: String, logType: Int) {
        Logger.tag("SITE_CONSOLE")
        val messageString = "$message - From line $lineNumber of $sourceId"
        when (logType) {
            Log.VERBOSE -> Logger.verbose(messageString)
            Log.DEBUG -> Logger.debug(messageString)
            Log.INFO -> Logger.info(messageString)
            Log.WARN -> Logger.warn(messageString)
            else -> Logger.error(messageString)
        }
    }

    /**
     * An ACTION_VIEW intent stores its data URI as the pending link. If a payment started by
     * showPaymentsWindow is still pending, that payment is applied again to App state and closed,
     * the link is discarded, and the page reloads or runs onSuccessAction.
     */
    private fun handleIntent(intent: Intent?) {
        if (Intent.ACTION_VIEW == intent?.action) {
            appLinkingUrl = intent.data?.toString()
            payData?.let {
                hidePayments()
                paymentInfoPayload =
                    "TerminalID: ${it.login}, PaymentID: ${it.payId}, OrderID: ${it.orderId}"
                mainScreen.paySum.text = "${it.amount} \u20BD"
                val options = createPaymentOptions(
                    it.orderId,
                    it.payId,
                    it.amount,
                    it.clientId,
                    it.email
                )
                options.setTerminalParams(it.login, it.key)
                App.paymentOptions = options
                App.acquiring = Acquiring(applicationContext, it.login, it.key)
                App.payId = it.payId
                // Clearing the link here stops onPageLoadStopped or onResume from opening it
                // later.
                appLinkingUrl = null
                payData = null
                App.onSuccessAction = it.onSuccessAction
                if (App.onSuccessAction.isNullOrBlank()) {
                    mainScreen.webView.loadUrl(baseUrl)
                } else {
                    mainScreen.webView.evaluateJavascript(App.onSuccessAction, null)
                }
            }
        }

        // Push data is read from every intent, not only from view intents, and replaces any
        // earlier value, including with null.
        intentPushData = intent?.getStringExtra(Const.INTENT_NOTIFICATION_DATA_KEY)
        if (intentPushData == "{}") {
            intentPushData = null
        }
        Logger.tag("INTENT_PUSH_DATA")
        Logger.debug("data: $intentPushData")
        // The open-report work is queued only when all three extras are present: the flag must be
        // true and both ids must be non-null.
        val isNotificationOpenAction = intent?.getBooleanExtra("isNotificationOpenAction", false)
        val messageId = intent?.getStringExtra("messageId")
        val pushCampaignId = intent?.getStringExtra("pushCampaignId")
        if (
            isNotificationOpenAction == true &&
            messageId != null &&
            pushCampaignId != null
        ) {
            startOpenPushTask(applicationContext, messageId, pushCampaignId)
        }
    }

    /**
     * RESULT_OK sends the escaped scanned value into the result script template, and
     * RESULT_CANCELED sends the cancel script. Any other result code sends nothing to the page.
     */
    private fun handleQrCodeResult(data: Intent?, resultCode: Int) {
        if (resultCode == Activity.RESULT_OK) {
            val qrValue = data?.getStringExtra("qrValue")?.let { escapeJsString(it) }
            mainScreen.webView.evaluateJavascript(
                String.format(Const.JS_SEND_SCAN_QR_RESULT, qrValue),
                null
            )
        } else if (resultCode == Activity.RESULT_CANCELED) {
            mainScreen.webView.evaluateJavascript(Const.JS_CANCELED_SCAN_QR, null)
        }
    }

    // Escapes a value for use inside a single-quoted JS string literal
    private fun escapeJsString(value: String): String =
        value.replace("\\", "\\\\")
            .replace("'", "\\'")
            .replace("\n", "\\n")
            .replace("\r", "\\r")

    /**
     * Returns true, which stops the WebView from loading the URL, only when the URL is outside
     * baseUrl and tryOpenUrlExternal accepts it. URLs under baseUrl skip the external attempt
     * entirely and always load inside.
     */
    private fun handleUri(uri: Uri): Boolean {
        Logger.tag("HANDLE_URI")
        Logger.debug("uri: $uri")
        if (!uri.toString().startsWith(baseUrl) && tryOpenUrlExternal(uri)) {
            return true
        }
        Logger.tag("HANDLE_URI")
        Logger.info("load uri inside app")
        return false
    }

    /**
     * Fades the pay button out over 600 ms. When the fade ends, it hides the overlay and resets
     * the content and spinner so that the next showPayments starts from a clean state.
     */
    private fun hidePayments() {
        if (!bindingsNotNull()) return
        with(mainScreen) {
            wrapPaymentButton.animate().alpha(0f).setDuration(600)
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        wrapPayment.visibility = View.GONE
                        wrapPaymentContent.visibility = View.VISIBLE
                        paymentProgress.visibility = View.GONE
                    }
                }
                )
        }
    }

    /**
     * Requests the push token for the site address before preparing the splash screen.
     */
    private fun init() {
        PushTokenManager.getStartedToken(this, "https://m.shop.example/")
        initLoadScreen()
    }

    /**
     * Both the prepared and the error callbacks run the connectivity check, so a video that fails
     * to load still lets startup continue. The video itself is started from onResume.
     */
    private fun initLoadScreen() {
        loadScreen.containerError.visibility = View.GONE

        val videoUri = Uri.parse("android.resource://$packageName/${R.raw.logo_autoload}")

        splashAnimator.initViews(
            applicationContext,
            videoUri,
            onPrepared = {
                checkInternetConnection()
            },
            onError = { _, _ ->
                checkInternetConnection()
            },
        )
        setStatusBarColor(R.color.status_bar_splash_color)
    }

    /**
     * Forwards broadcast service events to the page: a non-blank payload is escaped and inserted
     * into the handler script. It is first called from onPageLoadStopped after the first good
     * load, so no events are sent before the page exists.
     */
    private fun initServiceEventReceiver() {
        Logger.tag("METHOD_CALL")
        Logger.info("initServiceEventReceiver")
        // A reload after the error screen comes here again: the receiver made first stays.
        if (serviceEventReceiver != null) return
        serviceEventReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent) {
                Logger.tag("METHOD_CALL")
                Logger.info("serviceEventReceiver.onReceive")
                intent.getStringExtra(Const.INTENT_SERVICE_EVENT_DATA_KEY)?.let { data ->
                    if (data.isNotBlank()) {
                        val jsString = String.format(
                            Const.JS_HANDLE_SERVICE_EVENT,
                            escapeJsString(data)
                        )
                        mainScreen.webView.evaluateJavascript(jsString, null)
                    }
                }
            }
        }
        // The first onResume has already run by this point, so registration happens here; after
        // this, onPause and onResume pair unregistration with registration.
        registerServiceEventReceiver()
    }

    /**
     * Configures cookies, settings and both clients, registers the JavaScript bridge, and then
     * loads the first URL. It runs once startup has passed the connectivity and permission steps.
     */
    @Suppress("SetJavaScriptEnabled")
    private fun initWebView() {
        Logger.tag("METHOD_CALL")
        Logger.info("initWebView")
        loadScreen.loadProgressBar.fadeIn()

        cookieManager.setAcceptCookie(true)
        migrateCookiesFile()
        // Sets the smartbanner=true cookie for the base URL, so the site receives it with its own
        // requests.
        cookieManager.setCookie(baseUrl, "smartbanner=true")
        mainScreen.webView.settings.apply {
            javaScriptEnabled = true
            useWideViewPort = true
            domStorageEnabled = true
            setSupportMultipleWindows(true)
            textZoom = 100
            // Adds app and platform markers to the default user agent, which the site can match
            // on.
            userAgentString = "$userAgentString [PfApp/v3.0] PfAppPlatform/Google"
        }
        mainScreen.webView.setLayerType(View.LAYER_TYPE_HARDWARE, null)

        mainScreen.webView.webChromeClient = object : WebChromeClient() {
            override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                // Translates WebView console levels into Android log priorities; LOG counts as
                // INFO and TIP as VERBOSE.
                val logType: Int = when (consoleMessage!!.messageLevel()) {
                    ConsoleMessage.MessageLevel.DEBUG -> Log.DEBUG
                    ConsoleMessage.MessageLevel.ERROR -> Log.ERROR
                    ConsoleMessage.MessageLevel.LOG -> Log.INFO
                    ConsoleMessage.MessageLevel.TIP -> Log.VERBOSE
                    ConsoleMessage.MessageLevel.WARNING -> Log.WARN
                    else -> Log.ERROR
                }
                handleConsoleMessage(
                    consoleMessage.message(),
                    consoleMessage.lineNumber(),
                    consoleMessage.sourceId(),
                    logType
                )
                // Returning true reports the message as handled by this client.
                return true
            }

            // Never opens a new WebView window: every path returns false and sends the target to
            // another app instead. For image links, requestFocusNodeHref fills the message with
            // the link's url. Phone links become tel: intents, and anything else uses the hit-test
            // extra as a URI.
            override fun onCreateWindow(
                view: WebView?,
                isDialog: Boolean,
                isUserGesture: Boolean,
                resultMsg: Message?,
            ): Boolean {
                val hitTestResult = view!!.hitTestResult
                if (hitTestResult.type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                    view.requestFocusNodeHref(resultMsg)
                    val data = resultMsg!!.data
                    if (data != null) {
                        val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(data.getString("url")))
                        startActivity(browserIntent)
                        return false
                    }
                }
                if (hitTestResult.type == WebView.HitTestResult.PHONE_TYPE) {
                    try {
                        val browserIntent =
                            Intent(Intent.ACTION_VIEW, "tel:${hitTestResult.extra}".toUri())
                        startActivity(browserIntent)
                    } catch (e: ActivityNotFoundException) {
                        Logger.tag("HANDLE_URI")
                        Logger.error(e, e.message ?: "ActivityNotFoundException open NON network uri")
                    }
                    return false
                }
                // With no hit-test extra the method returns false without starting any activity.
                val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(hitTestResult.extra ?: return false))
                try {
                    startActivity(browserIntent)
                } catch (e: ActivityNotFoundException) {
                    Logger.tag("HANDLE_URI")
                    Logger.error(e, e.message ?: "ActivityNotFoundException open new window uri")
                }
                return false
            }

            // Allows location for every requesting origin without remembering the choice, so each
            // later request calls this callback again.
            override fun onGeolocationPermissionsShowPrompt(origin: String, callback: GeolocationPermissions.Callback?) {
                callback?.invoke(origin, true, false)
            }

            override fun onProgressChanged(view: WebView?, progressInPercent: Int) {
                super.onProgressChanged(view, progressInPercent)
                this@MainActivity.onLoadProgressChanged(progressInPercent)
            }

            // Keeps the WebView's callback in FileChooser and shows the native chooser panel.
            // Returning true promises that the callback will be answered later, either by
            // handleFileChooserResult after the camera or gallery returns, or by handleClose.
            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                this@MainActivity.fileChooser?.setCallbackUri(filePathCallback)
                mainScreen.wrapChooser.visibility = View.VISIBLE
                return true
            }
        }

        mainScreen.webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest): Boolean {
                return handleUri(request.url)
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                onPageLoadStarted(url)
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                onPageLoadStopped(url)
            }

            // Only main-frame failures mark the load as failed; errors from images, scripts and
            // other subresources are ignored here.
            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                super.onReceivedError(view, request, error)
                if (request?.isForMainFrame == true) {
                    onPageLoadError(request.url.toString())
                }
            }
        }

        // Bridge whose methods the page calls as NativeInterface. JavascriptInterface methods run
        // off the main thread, so the methods that touch views wrap that work in runOnUiThread.
        val jsInterface = JsInterface(
            object : JsInterface.JsInterfaceListener {
                override fun disableFastSBPPayment() {
                    sbpFastPay = false
                }

                override fun enableFastSBPPayment() {
                    sbpFastPay = true
                }

                // Empty event names are dropped; any other name is reported to analytics as it is.
                override fun fireNativeEvent(event: String) {
                    if (event.isEmpty()) return
                    YandexMetrica.reportEvent(event)
                }

                // Blank values and the literal string undefined are ignored; any other phone value
                // is sent as a profile update through MessagingSdk.
                override fun getClientPhone(phone: String?) {
                    if (phone.isNullOrBlank() || phone == "undefined") {
                        return
                    }

                    val operationBody = cloud.mindbox.mobile_sdk.models.operation.request.j_2(
                        null,
                        null,
                        null,
                        null,
                        cloud.mindbox.mobile_sdk.models.operation.request.e_2(
                            null, null, null, null, null, null, null, null, phone
                        )
                    )
                    MessagingSdk.executeAsyncOperation(
                        applicationContext,
                        "setUserProfile",
                        operationBody
                    )
                }

                // Below Android 10 the predefined effects do not exist, so nothing vibrates on
                // those versions.
                override fun hapticOnce() {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        getSystemService(Vibrator::class.java).vibrate(
                            VibrationEffect.createPredefined(VibrationEffect.EFFECT_CLICK)
                        )
                    }
                }

                override fun hapticTwice() {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        getSystemService(Vibrator::class.java).vibrate(
                            VibrationEffect.createPredefined(VibrationEffect.EFFECT_DOUBLE_CLICK)
                        )
                    }
                }

                override fun hidePaymentsWindow() {
                    runOnUiThread {
                        hidePayments()
                    }
                }

                // Opens the market URL from resources, with the intent restricted to the store
                // app's package.
                override fun launchMarket() {
                    val uri = getString(R.string.market_url).toUri()
                    val goToMarket = Intent(Intent.ACTION_VIEW, uri)
                    goToMarket.setPackage("com.android.vending")
                    startActivity(goToMarket)
                }

                // On Android 13 and later this opens the app's notification settings; on earlier
                // versions it opens the general app details page.
                override fun requestNotificationPermission() {
                    val intent: Intent
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        intent.putExtra(
                            Settings.EXTRA_APP_PACKAGE,
                            packageName
                        )
                        startActivity(intent)
                    } else {
                        intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                        val uri: Uri = Uri.fromParts("package", packageName, null)
                        intent.setData(uri)
                        startActivity(intent)
                    }
                }

                override fun shareLink(title: String, link: String) {
                    Intent(Intent.ACTION_SEND).also {
                        it.type = "text/plain"
                        it.putExtra(Intent.EXTRA_TEXT, link)
                        val shareIntent = Intent.createChooser(it, title)
                        startActivity(shareIntent)
                    }
                }

                // Stores the order in payData so that a later view intent in handleIntent can
                // complete it. It sets paymentInfoPayload before building options, fills the
                // shared App payment state, checks the terminal with a result handler, and shows
                // the overlay without waiting for that check.
                override fun showPaymentsWindow(
                    login: String,
                    key: String,
                    payId: Long,
                    orderKey: String,
                    amount: Long,
                    clientId: String,
                    email: String,
                    onSuccessAction: String
                ) {
                    runOnUiThread {
                        payData = PayData(login, key, payId, orderKey, amount, clientId, email, onSuccessAction)

                        paymentInfoPayload =
                            "TerminalID: $login, PaymentID: $payId, OrderID: $orderKey"
                        mainScreen.paySum.text = "$amount \u20BD"
                        val options = createPaymentOptions(orderKey, payId, amount, clientId, email)
                        options.setTerminalParams(login, key)
                        App.paymentOptions = options
                        App.onSuccessAction = onSuccessAction
                        App.acquiring = Acquiring(applicationContext, login, key)
                        App.payId = payId
                        App.acquiring.checkTerminalInfo(ShowPaymentsWindowResult(this@MainActivity))
                        showPayments()
                    }
                }

                // Fills the same payment state as showPaymentsWindow but does not open the overlay
                // itself; the next step is left to the result handler passed to checkTerminalInfo.
                override fun showPaymentsWindowSbp(
                    login: String,
                    key: String,
                    payId: Long,
                    orderKey: String,
                    amount: Long,
                    clientId: String,
                    email: String,
                    onSuccessAction: String
                ) {
                    runOnUiThread {
                        payData = PayData(login, key, payId, orderKey, amount, clientId, email, onSuccessAction)

                        paymentInfoPayload =
                            "TerminalID: $login, PaymentID: $payId, OrderID: $orderKey"
                        mainScreen.paySum.text = "$amount \u20BD"
                        val options = createPaymentOptions(orderKey, payId, amount, clientId, email)
                        options.setTerminalParams(login, key)
                        App.paymentOptions = options
                        App.onSuccessAction = onSuccessAction
                        App.acquiring = Acquiring(applicationContext, login, key)
                        App.payId = payId
                        App.acquiring.checkTerminalInfo(ShowSbpPaymentsResult(this@MainActivity))
                    }
                }

                // A null or empty layout id does nothing; any other id opens the tips page for
                // that id in an external app.
                override fun showTipsForm(layoutId: String?) {
                    runOnUiThread {
                        if (!layoutId.isNullOrEmpty()) {
                            startActivity(
                                Intent(Intent.ACTION_VIEW, "https://pay.cloudtips.ru/p/$layoutId".toUri())
                            )
                        }
                    }
                }

                // The title and description must be stored before startScannerQR, which reads them
                // into the scanner intent's extras.
                override fun startScanQR(title: String, desc: String) {
                    scannerTitle = title
                    scannerDesc = desc
                    startScannerQR()
                }
            }
        )

        // Registered before any page loads, so the first page can already call the bridge.
        mainScreen.webView.addJavascriptInterface(jsInterface, "NativeInterface")
        // Chooses the first page. A pending link on the cafe host loads directly through
        // getUrl(null), with the app parameter added. Any other link loads the base URL and stays
        // pending until onPageLoadStopped sends it into the page. Without a link, the push URL or
        // the base URL loads.
        appLinkingUrl?.let {
            if (it.toUri().host == "cafe.shop.example") {
                mainScreen.webView.loadUrl(getUrl(null))
                appLinkingUrl = null
            } else {
                mainScreen.webView.loadUrl(baseUrl)
            }
        } ?: run {
            mainScreen.webView.loadUrl(getUrl(getPushUrlData()))
        }

        // Check for update
        InAppUpdateManager.checkForUpdate(this)
    }

    /**
     * Goes straight to the WebView when location is already permitted. Otherwise it asks for
     * permission, and onRequestPermissionsResult continues to the WebView whatever the answer is.
     */
    private fun initialStartup() {
        Logger.tag("METHOD_CALL")
        Logger.info("initialStartup")
        if (hasGeolocationPermissions()) {
            initWebView()
        } else {
            requestGeolocationPermissions()
        }
    }

    /**
     * The main progress bar always follows the page; the splash bar follows it only while the
     * splash is shown.
     */
    private fun onLoadProgressChanged(newProgress: Int) {
        mainScreen.progressBar.progress = newProgress
        if (isSplashLoading) {
            loadScreen.loadProgressBar.progress = newProgress
        }
    }

    /**
     * Only records the failure; onPageLoadStopped, which still fires afterwards, decides what to
     * show.
     */
    private fun onPageLoadError(url: String?) {
        isLoadError = true
        failingUrl = url
    }

    /**
     * If the device is offline or the site is disabled in Prefs, the load is stopped and marked as
     * failed, so the finish callback shows the error screen instead of a blank page.
     */
    private fun onPageLoadStarted(url: String?) {
        if (Utils.isInternetConnected(this) && !Prefs.isSiteDisabled(this)) {
            mainScreen.progressBarFrame.visibility = View.VISIBLE
        } else {
            Logger.tag("HANDLE_URI")
            Logger.warn("no internet connection")
            isLoadError = true
            failingUrl = url
            mainScreen.webView.stopLoading()
        }
    }

    /**
     * Runs after every page finish. It clears push data, may send a new token, and then either
     * schedules the error screen or, on the first good load, removes the splash and delivers a
     * pending link. The toolbar is updated last.
     */
    private fun onPageLoadStopped(url: String?) {
        (applicationContext as App).sendInfoToAppMetrika()
        mainScreen.progressBarFrame.visibility = View.GONE
        intentPushData = null

        if (isSendingToken && !isLoadError) {
            isSendingToken = false
            CloudMessagingHandler.getNewToken(this)?.let {
                CloudMessagingHandler.setCurrentToken(this, it)
            }
        }

        if (isLoadError) {
            // While the splash is showing, the error screen appears 2000 ms later, which gives the
            // splash time before it is replaced; when the splash is already gone, the error screen
            // appears at once. The daemon timer calls back on its own thread, so the UI work goes
            // through runOnUiThread.
            val delay = if (loadScreen.loadScreen.visibility == View.GONE) {
                0
            } else {
                2000
            }.toLong()
            Timer("ReloadScreen", true).schedule(
                object : TimerTask() {
                    override fun run() {
                        runOnUiThread {
                            showErrorNetwork()
                        }
                    }
                },
                delay,
            )
            // Cleared right away so that the next page finish starts without a failure recorded.
            isLoadError = false
        } else if (isSplashLoading) {
            setStatusBarColor(R.color.light_grey)
            loadScreen.loadScreen.visibility = View.GONE
            loadScreen.loadProgressBar.fadeOut()
            isSplashLoading = false
            failingUrl = null
            initServiceEventReceiver()
            appLinkingUrl?.let {
                val jsString = String.format(Const.JS_OPEN_PUSH_URL, escapeJsString(getUrl("")))
                mainScreen.webView.evaluateJavascript(jsString, null)
                appLinkingUrl = null
            }
        }

        // The back toolbar appears one second after a page whose URL contains the checked domain,
        // and is hidden at once on any other page.
        if (url!!.contains("tinkoff.ru", ignoreCase = true)) {
            mainScreen.toolbar.postDelayed({
                mainScreen.toolbar.visibility = View.VISIBLE
            }, 1000L)
        } else {
            mainScreen.toolbar.visibility = View.GONE
        }
    }

    /**
     * Does nothing without the upload permissions, and the chooser panel then stays open; with
     * them, the camera intent starts and the panel closes.
     */
    private fun openCamera() {
        if (Utils.hasPermissions(this, Const.PERMISSIONS_PHOTOUPLOAD)) {
            fileChooser?.createImageCaptureIntent()?.let {
                startActivityForResult(it, Const.REQUEST_PHOTO_CAMERA)
            }
            mainScreen.wrapChooser.visibility = View.GONE
        }
    }

    /**
     * The panel closes whether or not an intent was created.
     */
    private fun openFileManager() {
        fileChooser?.createContentIntent()?.let {
            startActivityForResult(it, Const.REQUEST_FILE_MANAGER)
        }
        mainScreen.wrapChooser.visibility = View.GONE
    }

    /**
     * An intent that carries a uniqueKey extra is reported to MessagingSdk as a push click.
     */
    private fun processMindboxIntent(intent: Intent?) {
        intent?.getStringExtra("uniqueKey")
            ?.let { MessagingSdk.onPushClicked(applicationContext, it, null) }
    }

    /**
     * true shows the spinner, hides the overlay content and close button, and blocks Back, so a
     * running payment cannot be dismissed; false reverses all of these. The waiting text is set in
     * both cases.
     */
    internal fun progressPaymentVisibly(visibly: Boolean) {
        mainScreen.textPayment.text = "Подождите ..."
        mainScreen.paymentProgress.visibility = if (visibly) View.VISIBLE else View.GONE
        mainScreen.wrapPaymentContent.visibility = if (visibly) View.GONE else View.VISIBLE
        mainScreen.closePaymentButton.visibility = if (visibly) View.GONE else View.VISIBLE
        blockBackOnPayment(visibly)
    }

    /**
     * Does nothing until the receiver has been created after the first good page load.
     */
    private fun registerServiceEventReceiver() {
        serviceEventReceiver?.let {
            registerReceiver(
                it,
                IntentFilter(Const.INTENT_SERVICE_EVENT_ACTION),
                Context.RECEIVER_EXPORTED
            )
        }
    }

    /**
     * On Android 13 and later this starts the system notification prompt, but it calls initWebView
     * immediately without waiting for the answer; on earlier versions it only calls initWebView.
     */
    private fun requestNotificationPermission() {
        // Для Android API 33+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        initWebView()
    }

    /**
     * The cookie lasts one hour and is rewritten from onCreate and from every onResume, so the
     * site sees an up-to-date value.
     */
    private fun saveNotificationPermissionToCookie(hasPermission: Boolean) {
        val cookieString = "has_notification_permission=${hasPermission}; Path=/; Max-Age=3600"
        CookieManager.getInstance().setCookie("https://m.shop.example/", cookieString)
    }

    private fun setStatusBarColor(@ColorRes color: Int) {
        window.statusBarColor = getColor(color)
    }

    /**
     * When the splash is hidden, it is shown again and its progress bar fades out immediately;
     * when the splash is already visible, the fade-out waits 400 ms. Either way the error
     * container fades in over the splash.
     */
    private fun showErrorContainer() {
        if (!bindingsNotNull()) return
        val delay = if (loadScreen.loadScreen.visibility == View.GONE) {
            0
        } else {
            400
        }.toLong()
        if (loadScreen.loadScreen.visibility == View.GONE) {
            showLoadScreen()
        }
        if (loadScreen.videoLogoPlaceholderEnd.visibility == View.GONE) {
            loadScreen.videoLogoPlaceholderEnd.visibility = View.VISIBLE
        }
        loadScreen.loadProgressBar.fadeOut(delay = delay)
        loadScreen.containerError.fadeIn()
    }

    /**
     * Shows the network error text and sets the retry action, which hides the error container,
     * resets progress and flags, and then either repeats the startup check or reloads the failed
     * page.
     */
    internal fun showErrorNetwork() {
        if (!bindingsNotNull()) return
        setStatusBarColor(R.color.status_bar_splash_color)
        loadScreen.tvError.setText(R.string.error_network_text)
        loadScreen.btnError.setText(R.string.error_network_button)
        loadScreen.btnError.setOnClickListener {
            loadScreen.containerError.fadeOut()
            loadScreen.loadProgressBar.progress = 0
            isLoadError = false
            isSplashLoading = true
            // During startup no page has loaded yet, so the check repeats after one second instead
            // of reloading a page.
            if (isInitialStartup) {
                val timer = Timer("ReloadScreen_VersionCheck", true)
                timer.schedule(1000L) {
                    runOnUiThread {
                        checkInternetConnection()
                    }
                }
            } else {
                // Reload order: the recorded failing URL, then the WebView's originalUrl, then
                // baseUrl.
                val url = failingUrl ?: mainScreen.webView.originalUrl ?: baseUrl
                Logger.tag("HANDLE_URI")
                Logger.debug("reload url: $url")
                mainScreen.webView.loadUrl(url)
                showProgressContainer()
            }
        }
        showErrorContainer()
    }

    /**
     * Acts only while the splash is hidden, so repeated calls do not fade in views that are
     * already visible.
     */
    private fun showLoadScreen() {
        if (!bindingsNotNull()) return
        if (loadScreen.loadScreen.visibility == View.GONE) {
            mainScreen.progressBarFrame.visibility = View.GONE
            loadScreen.loadScreen.fadeIn()
            loadScreen.loadProgressBar.fadeIn()
        }
    }

    /**
     * Clearing the animation listener stops an end callback left by hidePayments from hiding the
     * overlay that is fading in now.
     */
    private fun showPayments() {
        mainScreen.wrapPayment.visibility = View.VISIBLE
        mainScreen.wrapPaymentButton.apply {
            alpha = 0f
            visibility = View.VISIBLE
        }.animate()
            .alpha(1f)
            .setDuration(600L)
            .setListener(null)
    }

    /**
     * Brings the splash back with an empty progress bar and removes the error container while the
     * retry reload runs.
     */
    private fun showProgressContainer() {
        if (!bindingsNotNull()) return
        showLoadScreen()
        loadScreen.loadProgressBar.fadeIn()
        loadScreen.loadProgressBar.progress = 0
        loadScreen.containerError.fadeOut()
    }

    /**
     * Opens the camera when the permissions are already granted. When a rationale is due, it
     * explains first in a dialog that cannot be cancelled, whose button then asks for the
     * permissions; otherwise it asks directly. The answer arrives in onRequestPermissionsResult
     * under REQUEST_PHOTO_CAMERA.
     */
    private fun startFilePermission() {
        if (Utils.hasPermissions(
                this,
                Const.PERMISSIONS_PHOTOUPLOAD
            )
        ) {
            openCamera()
        } else if (Utils.shouldShowRationale(
                this,
                Const.PERMISSIONS_PHOTOUPLOAD
            )
        ) {
            val builder = AlertDialog.Builder(this, R.style.AppTheme_RequestDialog)
                .setMessage(R.string.permission_request_rationale_fileupload)
                .setPositiveButton("Предоставить") { _, _ ->
                    Utils.requestPermissions(
                        this,
                        Const.PERMISSIONS_PHOTOUPLOAD,
                        Const.REQUEST_PHOTO_CAMERA,
                    )
                }
                .setCancelable(false)
            if (!isFinishing) {
                builder.show()
            }
        } else {
            Utils.requestPermissions(
                this,
                Const.PERMISSIONS_PHOTOUPLOAD,
                Const.REQUEST_PHOTO_CAMERA,
            )
        }
    }

    /**
     * Queues a one-time PushOpenWorker that carries the message and campaign ids and waits for a
     * network connection. Because it is queued with WorkManager, it does not depend on this
     * activity staying alive.
     */
    private fun startOpenPushTask(context: Context, messageId: String, pushCampaignId: String) {
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        val data: Data = Data.Builder()
            .putString("messageId", messageId)
            .putString("pushCampaignId", pushCampaignId)
            .build()

        val task = OneTimeWorkRequest.Builder(PushOpenWorker::class.java)
            .setInputData(data)
            .setConstraints(constraints)
            .build()

        Logger.tag("PUSH_OPEN_WORK")
        Logger.debug(
            """
            |enqueue task with data:
            |${data.keyValueMap}
            |""".trimMargin()
        )

        WorkManager.getInstance(context).enqueue(task)
    }

    /**
     * The scanner result comes back in onActivityResult under REQUEST_SCAN_QR.
     */
    private fun startScannerQR() {
        Intent(this, ScannerActivity::class.java)
            .apply {
                putExtra("title", scannerTitle)
                putExtra("desc", scannerDesc)
            }
            .also {
                startActivityForResult(it, Const.REQUEST_SCAN_QR)
            }
    }

    private fun unregisterServiceEventReceiver() {
        serviceEventReceiver?.let {
            unregisterReceiver(it)
        }
    }

    /**
     * Camera and gallery results both go to the file chooser, which answers the WebView's pending
     * callback; scanner results go to the page. Other request codes are ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == Const.REQUEST_PHOTO_CAMERA) {
            fileChooser?.handleFileChooserResult(data, resultCode)
        } else if (requestCode == Const.REQUEST_FILE_MANAGER) {
            fileChooser?.handleFileChooserResult(data, resultCode)
        } else if (requestCode == Const.REQUEST_SCAN_QR) {
            handleQrCodeResult(data, resultCode)
        }
    }

    /**
     * Bindings are made before setContentView and before any mainScreen access. baseUrl is
     * assigned before handleIntent, which can read it. init runs last, after the listeners are
     * attached.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initBindings()
        setContentView(binding.root)

        CloudMessagingManager.subscribeToTopic(applicationContext, Const.NOTIFICATION_DEFAULT_TOPIC)

        processMindboxIntent(intent)

        // Check notifications
        checkNotificationPermission()

        // The file chooser is built with the application context.
        fileChooser = FileChooser(applicationContext)

        mainScreen.wrapPayment.visibility = View.GONE
        mainScreen.wrapChooser.visibility = View.GONE
        baseUrl = "https://m.shop.example/"

        handleIntent(intent)

        // The pay buttons read the App payment state filled by showPaymentsWindow. SBP and T-Pay
        // start an acquiring session before they launch, while the card flow launches directly.
        mainScreen.btnSbpPay.setOnClickListener {
            progressPaymentVisibly(true)
            App.acquiring.initPaymentSession()
            sbpFormPayment.launch(
                SbpPaymentStartData(App.paymentOptions)
            )
        }
        mainScreen.btnTPay.setOnClickListener {
            progressPaymentVisibly(true)
            App.acquiring.initPaymentSession()
            tPayFormPayment.launch(
                TpayPayment.StartData(App.paymentOptions, version ?: "2.0")
            )
        }
        mainScreen.payCard.setOnClickListener {
            progressPaymentVisibly(true)
            mainFormPayment.launch(
                CardPaymentStartData(
                    App.paymentOptions
                )
            )
        }
        mainScreen.closePaymentButton.setOnClickListener {
            hidePayments()
        }
        mainScreen.closeChooserButton.setOnClickListener {
            mainScreen.wrapChooser.visibility = View.GONE
            fileChooser?.handleClose()
        }
        mainScreen.btnCamera.setOnClickListener {
            startFilePermission()
        }
        mainScreen.btnGallery.setOnClickListener {
            openFileManager()
        }

        // Remote WebView debugging is turned on only for debuggable builds.
        if (0 != (this.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE)) {
            WebView.setWebContentsDebuggingEnabled(true)
        }
        // Goes back one page and hides the toolbar after 100 ms.
        mainScreen.backButton.setOnClickListener {
            mainScreen.webView.goBack()
            mainScreen.toolbar.postDelayed({
                mainScreen.toolbar.visibility = View.GONE
            }, 100L)
        }
        init()
    }

    /**
     * Dropping the chooser means any camera or gallery result that arrives later is ignored.
     */
    override fun onDestroy() {
        super.onDestroy()
        fileChooser = null
    }

    /**
     * Notification click reporting runs before handleIntent, which may replace the stored push
     * data and link.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        MessagingSdk.onNewIntent(intent)
        processMindboxIntent(intent)
        handleIntent(intent)
    }

    /**
     * Unregisters the receiver so the page receives no events while the activity is paused, and
     * flushes cookies so they are written to disk.
     */
    override fun onPause() {
        super.onPause()
        unregisterServiceEventReceiver()
        cookieManager.flush()
        mainScreen.webView.onPause()
    }

    /**
     * Camera: an explicit denial leads to the settings dialog; any other answer, including an
     * empty result from a cancelled request, calls openCamera, which checks the permissions again.
     * Location: the flow goes on to the notification step and the WebView whatever was granted.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            Const.REQUEST_PHOTO_CAMERA -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    grandPermissionOnSettings()
                } else {
                    openCamera()
                }
            }

            Const.REQUEST_LOCATION -> {
                requestNotificationPermission()
            }
        }
    }

    /**
     * baseUrl is already set, because onCreate runs before this callback. Only a saved URL under
     * baseUrl is kept as the pending link; any other saved URL is dropped.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // The page shown before goes to the site once it loads again, as a site link does.
        appLinkingUrl = savedInstanceState.getString("webViewBundle")
        if (appLinkingUrl?.startsWith(baseUrl) != true) {
            appLinkingUrl = null
        }
    }

    /**
     * Resumes the WebView and the splash and refreshes the notification cookie. It then starts the
     * splash on first start, or delivers push data or a pending link to the page, asks for fresh
     * page data, and registers the service receiver again.
     */
    override fun onResume() {
        super.onResume()
        mainScreen.webView.onResume()
        splashAnimator.onResume()
        checkNotificationPermission()
        if (isInitialStartup) {
            Logger.tag("CHECK_VERSION")
            Logger.info("onResume checkVersion")
            splashAnimator.start()
        } else if (intentPushData != null) {
            Logger.tag("PUSH_DATA")
            Logger.debug("resume with push data $intentPushData")
            // The push data is cleared before the URL is used, so the same push is never handled
            // twice.
            getPushUrlData().also { intentPushData = null }?.let {
                val url = getUrl(it)
                val jsString = String.format(Const.JS_OPEN_PUSH_URL, escapeJsString(url))
                CoroutineScope(Dispatchers.Main).launch {
                    delay(1000)
                    mainScreen.webView.evaluateJavascript(jsString, null)
                }
            }
        } else {
            appLinkingUrl?.let {
                // Cafe-host links load directly, as in initWebView, instead of being sent as a
                // script.
                if (it.toUri().host == "cafe.shop.example") {
                    mainScreen.webView.loadUrl(getUrl(null))
                    appLinkingUrl = null
                    return@let
                }
                // Other links are sent to the page two seconds later, and only then cleared.
                val jsString = String.format(Const.JS_OPEN_PUSH_URL, escapeJsString(getUrl("")))
                CoroutineScope(Dispatchers.Main).launch {
                    delay(2000)
                    mainScreen.webView.evaluateJavascript(jsString, null)
                    appLinkingUrl = null
                }
            }
        }
        // Update page
        val url = mainScreen.webView.url
        if (url != null) {
            if (url.startsWith("https://m.")) {
                CoroutineScope(Dispatchers.Main).launch {
                    delay(1000)
                    mainScreen.webView.evaluateJavascript(Const.JS_UPDATE_PAGE_DATA, null)
                }
            }
        }
        // Skips the immediate refresh once after a payment; otherwise it refreshes only after
        // startup and the splash have both finished.
        if (isResumeAfterPaymentActivity) {
            isResumeAfterPaymentActivity = false
        } else if (!isInitialStartup && !isSplashLoading) {
            mainScreen.webView.evaluateJavascript(Const.JS_UPDATE_PAGE_DATA, null)
        }
        registerServiceEventReceiver()
    }

    /**
     * Saves the current URL under the key that onRestoreInstanceState reads back.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("webViewBundle", mainScreen.webView.url)
    }

    /**
     * The result is stored and also written to the site cookie, with false used if the value is
     * null.
     */
    private fun checkNotificationPermission() {
        val notificationManager = NotificationManagerCompat.from(this)
        hasNotificationPermission = notificationManager.areNotificationsEnabled()
        saveNotificationPermissionToCookie(hasNotificationPermission ?: false)
    }
}
