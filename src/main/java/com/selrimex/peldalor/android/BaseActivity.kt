/*
 * Base for the app's WebView screens. It owns the view bindings, back-key handling, cookie
 * migration, location permission requests, and the choice between keeping a link in the app or
 * handing it to the system. A subclass must call initBindings before it uses binding, loadScreen
 * or mainScreen, whose getters throw while null; onDestroy clears them again. Back presses close
 * the toolbar view first, then ask the page to go back, and a second press within two seconds of
 * the exit toast finishes the activity.
 */
package com.selrimex.peldalor.android

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.os.FileObserver
import android.view.KeyEvent
import android.view.View
import android.webkit.URLUtil
import android.webkit.WebView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.selrimex.peldalor.android.databinding.ActivityMainBinding
import com.selrimex.peldalor.android.databinding.MainLayoutBinding
import com.selrimex.peldalor.android.databinding.SplashLayoutBinding
import com.selrimex.peldalor.android.helpers.Const
import com.selrimex.peldalor.android.helpers.Utils
import com.orhanobut.logger.Logger
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

abstract class BaseActivity : AppCompatActivity() {
    /**
     * The three bindings are set together by initBindings and cleared together in onDestroy;
     * bindingsNotNull tells whether all three are set.
     */
    private var _binding: ActivityMainBinding? = null
    val binding: ActivityMainBinding
        get() = _binding ?: throw IllegalStateException("ActivityMainBinding not initialize")

    private var _loadScreen: SplashLayoutBinding? = null
    val loadScreen: SplashLayoutBinding
        get() = _loadScreen ?: throw IllegalStateException("MainLoadScreenBinding not initialize")

    private var _mainScreen: MainLayoutBinding? = null
    val mainScreen: MainLayoutBinding
        get() = _mainScreen ?: throw IllegalStateException("MainLayoutBinding not initialize")

    /**
     * Window in milliseconds in which a back press after the exit toast closes the screen.
     */
    private val EXIT_ON_BACK_DELAY: Long = 2000
    private var isBackBlockedOnPayment: Boolean = false

    /**
     * Starts at construction time, so a back press within two seconds of creation can already
     * finish the activity.
     */
    private var backButtonPressTime: Long = System.currentTimeMillis()
    private var cookiesFileObserver: FileObserver? = null

    /**
     * Registered as a field so it exists before the activity is started, as the Activity Result
     * API requires; the grant result is ignored.
     */
    protected val notificationPermissionLauncher =
        registerForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { }

    protected fun hasGeolocationPermissions(): Boolean {
        return Utils.hasPermissions(this, Const.PERMISSIONS_LOCATION)
    }

    fun bindingsNotNull(): Boolean {
        return _binding != null && _loadScreen != null && _mainScreen != null
    }

    fun blockBackOnPayment(block: Boolean) {
        isBackBlockedOnPayment = block
    }

    fun initBindings() {
        _binding = ActivityMainBinding.inflate(layoutInflater)
        // Splash and main layouts are bound to the same root, so one inflated hierarchy backs all
        // three bindings.
        _loadScreen = SplashLayoutBinding.bind(binding.root)
        _mainScreen = MainLayoutBinding.bind(binding.root)
    }

    /**
     * Copies the Crosswalk cookie store and its journal into the system WebView folder, using its
     * Default subfolder when one exists; copyFile leaves any target with real content as it is.
     */
    protected fun migrateCookiesFile() {
        val appPath = applicationInfo.dataDir

        val xwalkDir = "${appPath}/app_xwalkcore/Default"
        val webViewDir = "${appPath}/app_webview".let { cookieDir ->
            val defaultDir = File("${cookieDir}/Default")
            return@let if(defaultDir.exists()) "${cookieDir}/Default" else cookieDir
        }

        val pathXwalkCookies = "${xwalkDir}/Cookies"
        val pathWebViewCookies = "${webViewDir}/Cookies"

        val pathXwalkCookiesJournal = "${xwalkDir}/Cookies-journal"
        val pathWebViewCookiesJournal = "${webViewDir}/Cookies-journal"

        copyFile(
            pathXwalkCookies,
            pathWebViewCookies
        )

        copyFile(
            pathXwalkCookiesJournal,
            pathWebViewCookiesJournal
        )
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        Logger.t("METHOD_CALL")
        Logger.i("onConfigurationChanged")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Orientation and theme are set before super.onCreate so the window is built with them.
        if(resources.getBoolean(R.bool.portraitOnly)) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        setTheme(R.style.AppTheme)
        super.onCreate(savedInstanceState)

        Logger.t("METHOD_CALL")
        Logger.i("onCreate")
    }

    override fun onDestroy() {
        super.onDestroy()

        Logger.t("METHOD_CALL")
        Logger.i("onDestroy")

        // Frees the WebView's native resources; it needs mainScreen, so reaching onDestroy without
        // initBindings throws here.
        mainScreen.webView.destroy()

        mainScreen.wrapPaymentButton.clearAnimation()
        _binding = null
        _loadScreen = null
        _mainScreen = null
        cookiesFileObserver?.stopWatching()
    }

    override fun onPause() {
        super.onPause()

        Logger.t("METHOD_CALL")
        Logger.i("onPause")
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)

        Logger.t("METHOD_CALL")
        Logger.i("onRestoreInstanceState")
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        Logger.t("METHOD_CALL")
        Logger.i("onSaveInstanceState")
    }

    protected fun requestGeolocationPermissions() {
        val shouldShowRationale = Utils.shouldShowRationale(this, Const.PERMISSIONS_LOCATION)

        // The dialog can only be closed through OK, which then makes the request, and it is not
        // shown while finishing; both paths request under Const.REQUEST_LOCATION.
        if (shouldShowRationale) {
            AlertDialog.Builder(this, R.style.AppTheme_RequestDialog).setMessage(R.string.permission_request_rationale_location)
                .setPositiveButton("ОК") { _, _ ->
                    Utils.requestPermissions(
                        this,
                        Const.PERMISSIONS_LOCATION,
                        Const.REQUEST_LOCATION
                    )
                }
                .setCancelable(false)
                .run { if (isFinishing) null else show() }
        }
        else {
            Utils.requestPermissions(
                this,
                Const.PERMISSIONS_LOCATION,
                Const.REQUEST_LOCATION
            )
        }
    }

    private fun copyFile(sourceFilePath: String, targetFilePath: String) {
        val sourceFile = File(sourceFilePath)
        val targetFile = File(targetFilePath)
        // Only a source to copy makes the target, in a folder that the WebView may not have made yet.
        if(sourceFile.exists() && !targetFile.exists()) {
            targetFile.parentFile?.mkdirs()
            targetFile.createNewFile()
        }

        // Only fill a target that is still (almost) empty
        if (sourceFile.exists() && targetFile.exists() && targetFile.length() < 8) {
            // The target is overwritten from its start, e.g. one just created at 0 bytes is
            // filled, while one of 16 KB was skipped above.
            FileInputStream(sourceFile).use { input ->
                FileOutputStream(targetFile).use { os ->
                    input.copyTo(os)
                }
            }
        }
    }

    private fun handleJSCanGoBack(canGoBackStringValue: String, webView: WebView) {
        // evaluateJavascript returns JSON text, so a JS true arrives as "true"; any string, null
        // or other value reads false and leads to the exit toast.
        val canGoBackValue = canGoBackStringValue.toBoolean()

        if (canGoBackValue) {
            webView.evaluateJavascript(Const.JS_GO_BACK, null)
        } else {
            onCantGoBack()
        }
    }

    private fun onCantGoBack() {
        // Arms the double-press exit: the next back press within EXIT_ON_BACK_DELAY of now
        // finishes the activity.
        backButtonPressTime = System.currentTimeMillis()
        Toast.makeText(applicationContext, getString(R.string.exit_on_back_press), Toast.LENGTH_SHORT)
            .show()
    }

    private fun onGoBack() {
        // The page's answer arrives later on the main thread, so the choice between page
        // navigation and the toast happens after this returns.
        mainScreen.webView.evaluateJavascript(Const.JS_CAN_GO_BACK) {
            handleJSCanGoBack(it, mainScreen.webView)
        }
    }

    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        // Only the release is handled, and it is always consumed, so the default back action never
        // runs.
        if (event?.action == KeyEvent.ACTION_UP && event.keyCode == KeyEvent.KEYCODE_BACK) {
            if (mainScreen.toolbar.visibility == View.VISIBLE) {
                mainScreen.toolbar.postDelayed({ mainScreen.toolbar.visibility = View.GONE }, 100L)
                mainScreen.webView.goBack()
            } else if (System.currentTimeMillis() - backButtonPressTime <= EXIT_ON_BACK_DELAY) {
                finish()
            } else {
                // While payment blocks back, the page is never asked to navigate; the press only
                // shows the toast and arms the exit.
                if (!isBackBlockedOnPayment) onGoBack()
                else onCantGoBack()
            }

            return true
        }

        return super.dispatchKeyEvent(event)
    }

    protected fun tryOpenUrlExternal(inputUri: Uri, forceExternal: Boolean = false): Boolean {
        var uri = inputUri

        if (uri.isRelative) {
            // make it fully qualified
            uri = Uri.parse("http://" + inputUri)
        }

        // Entries match case-sensitively as substrings of "//" plus the host, e.g. host
        // pay.bank.example matches "//pay.bank.example" or "bank.example"; a null host becomes
        // "//null".
        val partnerDomains = resources.getStringArray(R.array.external_urls)
        val isPartnerDomain =
            partnerDomains.any { ("//" + uri.host).contains(it, ignoreCase = false) }

        // True means the link went to the system, even when no app could open it and only an error
        // is logged; false leaves the URL to the caller.
        if (isPartnerDomain || forceExternal) {
            Logger.t("HANDLE_URI")
            Logger.d("opening external uri $uri")
            try {
                startActivity(Intent(Intent.ACTION_VIEW, uri))
            } catch (e: ActivityNotFoundException) {
                Logger.t("HANDLE_URI")
                Logger.e(e, e.message ?: "ActivityNotFoundException open external uri")
            }
            return true
        } else if (!URLUtil.isNetworkUrl(uri.toString())) {
            Logger.t("HANDLE_URI")
            Logger.d("opening non network uri $uri")
            try {
                startActivity(Intent(Intent.ACTION_VIEW, uri))
            } catch (e: ActivityNotFoundException) {
                Logger.t("HANDLE_URI")
                Logger.e(e, e.message ?: "ActivityNotFoundException open NON network uri")
            }
            return true
        }

        return false
    }
}
