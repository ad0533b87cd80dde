/*
 * Provides a base activity that hosts a WebView page and a splash layout, both bound onto the one
 * view tree that initBindings inflates. Subclasses must call initBindings before using the binding
 * getters, loadScreen, mainScreen or onDestroy, since each of these throws while the bindings are
 * null. Back-key releases follow a two-second double-press exit rule, and they can be handed to
 * the page's App.Back script object unless setBackBlocked(true) was called. It also copies cookie
 * files into the WebView folder, requests location permission, and sends some URIs to other apps.
 */
package com.selrimex.android

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.os.FileObserver
import android.view.KeyEvent
import android.webkit.URLUtil
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.selrimex.peldalor.android.App
import com.selrimex.peldalor.android.R
import com.selrimex.peldalor.android.databinding.ActivityMainBinding
import com.selrimex.peldalor.android.databinding.MainLayoutBinding
import com.selrimex.peldalor.android.databinding.SplashLayoutBinding
import com.selrimex.peldalor.android.helpers.Const
import com.selrimex.peldalor.android.helpers.Utils
import java.io.File
import logging.Logger as AppLogger

abstract class BaseActivity : AppCompatActivity() {

    private var mainBinding: ActivityMainBinding? = null
    private var mainLoadScreenBinding: SplashLayoutBinding? = null
    private var mainLayoutBinding: MainLayoutBinding? = null
    private var cookiesFileObserver: FileObserver? = null

    private var backBlocked: Boolean = false
    private val exitIntervalMs = 2000L
    /**
     * This starts at construction time, so a back release within the first 2000 ms finishes the
     * activity at once. Only showExitToast resets it, so only a press that showed a toast arms the
     * exit.
     */
    private var lastBackPressTime: Long = System.currentTimeMillis()

    /**
     * The launcher is registered in a field initializer, so registration happens before the
     * activity starts, as the result API requires. The granted result is ignored.
     */
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { _ ->
    }

    private fun showExitToast() {
        lastBackPressTime = System.currentTimeMillis()
        Toast.makeText(
            applicationContext,
            getString(R.string.exit_on_back_press),
            Toast.LENGTH_SHORT
        ).show()
    }

    // Lets the web page handle the back press when it exposes App.Back
    private fun checkMobileBackBlocked() {
        // Each result arrives asynchronously as a JSON string, so only "true" parses to true, and
        // null or any other text counts as false.
        getMainLayoutBinding().webView.evaluateJavascript("'App' in window && 'Back' in App;") { isExistBack ->
            if (isExistBack?.toBoolean() ?: false) {
                getMainLayoutBinding().webView.evaluateJavascript("App.Back.isBlockedMobileBack();") { isBlocked ->
                    val webView = getMainLayoutBinding().webView
                    // If the page reports its back as blocked, nothing happens: no navigation, no
                    // toast and no timer reset.
                    if (!isBlocked.toBoolean()) {
                        webView.evaluateJavascript("App.Back.canGoBack();") { isCanGoBack ->
                            if (isCanGoBack.toBoolean()) {
                                webView.evaluateJavascript("App.Back.goBack();", null)
                            } else {
                                showExitToast()
                            }
                        }
                    }
                }
            } else {
                showExitToast()
            }
        }
    }

    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        // Only the back-key release is handled here, and every branch consumes it, so default back
        // handling does not also run. Key presses and other keys go to super.
        if (event?.action == KeyEvent.ACTION_UP && event.keyCode == KeyEvent.KEYCODE_BACK) {

            // For example, with a toast at 10000 ms, a release at 11500 gives 1500 ≤ 2000 and
            // finishes the activity. A release at 12500 gives 2500, so the page is asked again or
            // a new toast is shown.
            if (System.currentTimeMillis() - lastBackPressTime <= exitIntervalMs) {
                finish()
            } else {
                if (!backBlocked) {
                    checkMobileBackBlocked()
                } else {
                    showExitToast()
                }
            }
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        AppLogger.tag("METHOD_CALL")
        AppLogger.verbose("onConfigurationChanged")
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        // Orientation and theme are set before super.onCreate, so the window is created with them
        // already applied.
        if(resources.getBoolean(R.bool.portraitOnly)) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        setTheme(R.style.AppTheme)
        super.onCreate(savedInstanceState)

        AppLogger.tag("METHOD_CALL")
        AppLogger.verbose("onCreate")
    }

    override fun onDestroy() {
        super.onDestroy()

        AppLogger.tag("METHOD_CALL")
        AppLogger.verbose("onDestroy")

        // This needs initBindings to have run, since getMainLayoutBinding throws while the binding
        // is null.
        getMainLayoutBinding().webView.destroy()
        getMainLayoutBinding().wrapPaymentButton.clearAnimation()

        mainBinding = null
        mainLoadScreenBinding = null
        mainLayoutBinding = null

        App.releasable()?.release()
        cookiesFileObserver?.stopWatching()
    }

    override fun onPause() {
        super.onPause()

        AppLogger.tag("METHOD_CALL")
        AppLogger.verbose("onPause")
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)

        AppLogger.tag("METHOD_CALL")
        AppLogger.verbose("onRestoreInstanceState")
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        AppLogger.tag("METHOD_CALL")
        AppLogger.verbose("onSaveInstanceState")
    }

    fun initBindings() {
        // The splash and main layout bindings are bound onto the same root, so all three share one
        // view tree. This method does not set the content view.
        mainBinding = ActivityMainBinding.inflate(layoutInflater)
        mainLoadScreenBinding = SplashLayoutBinding.bind(getMainBinding().root)
        mainLayoutBinding = MainLayoutBinding.bind(getMainBinding().root)
    }

    protected fun migrateWebViewCookies() {
        // For example, with dataDir D, Cookies is copied from D/app_xwalkcore/Default to
        // D/app_webview/Default when that folder exists, and otherwise to D/app_webview. The
        // journal file follows the same paths.
        val xwalkDir = applicationInfo.dataDir + "/app_xwalkcore/Default"
        var webviewDir = applicationInfo.dataDir + "/app_webview"

        if (File("$webviewDir/Default").exists()) {
            webviewDir += "/Default"
        }

        val cookies = "$webviewDir/Cookies"
        val xwalkCookies = "$xwalkDir/Cookies"

        val cookiesJournal = "$webviewDir/Cookies-journal"
        val xwalkCookiesJournal = "$xwalkDir/Cookies-journal"

        copyCookiesIfSmall(xwalkCookies, cookies)
        copyCookiesIfSmall(xwalkCookiesJournal, cookiesJournal)
    }

    /**
     * Creating an empty target first (and its folder, which the WebView may not have made yet)
     * lets a missing target take the copy, and the under-8-byte check leaves a larger existing
     * target untouched.
     */
    private fun copyCookiesIfSmall(sourcePath: String, targetPath: String) {
        val source = File(sourcePath)
        val target = File(targetPath)
        if (source.exists() && !target.exists()) {
            target.parentFile?.mkdirs()
            target.createNewFile()
        }
        // A freshly created 0-byte target is overwritten with the whole source. A target of 8
        // bytes or more is kept, and nothing happens when the source is absent.
        if (source.exists() && target.exists() && target.length() < 8) {
            source.inputStream()
                .use { input -> target
                    .outputStream()
                    .use { output -> input.copyTo(output) }
                }
        }
    }

    /**
     * This throws before initBindings and after onDestroy; the other two getters and loadScreen
     * and mainScreen follow the same rule.
     */
    fun getMainBinding(): ActivityMainBinding =
        mainBinding
            ?: throw IllegalStateException("ActivityMainBinding not initialize")

    fun getMainLoadScreenBinding(): SplashLayoutBinding =
        mainLoadScreenBinding
            ?: throw IllegalStateException("MainLoadScreenBinding not initialize")

    fun getMainLayoutBinding(): MainLayoutBinding =
        mainLayoutBinding
            ?: throw IllegalStateException("MainLayoutBinding not initialize")

    protected val loadScreen get() = getMainLoadScreenBinding()
    protected val mainScreen get() = getMainLayoutBinding()


    /**
     * Returns true only when all three bindings are set, so callers can check before using a
     * getter.
     */
    fun areBindingsInitialized(): Boolean =
        mainBinding != null
                && mainLoadScreenBinding != null
                && mainLayoutBinding != null

    /**
     * With true, back releases skip the App.Back check and go straight to the exit toast.
     */
    fun setBackBlocked(isBlocked: Boolean) {
        backBlocked = isBlocked
    }

    protected fun getPermissionLauncher(): ActivityResultLauncher<String> {
        return permissionLauncher
    }

    protected fun hasLocationPermission(): Boolean {
        return Utils.hasPermissions(
            this,
            Const.PERMISSIONS_LOCATION
        )
    }

    protected fun requestLocationPermission() {
        val shouldShowRationale = Utils.shouldShowRationale(
            this,
            Const.PERMISSIONS_LOCATION
        )

        // When a rationale is due, the request is made only from the dialog's positive button, and
        // the dialog cannot be dismissed any other way.
        if (shouldShowRationale) {
            val dialog = AlertDialog.Builder(this, R.style.AppTheme_RequestDialog)
                .setMessage(R.string.permission_request_rationale_location)
                .setPositiveButton("\u041e\u041a") { _, _ ->
                    Utils.requestPermissions(
                        this,
                        Const.PERMISSIONS_LOCATION,
                        Const.REQUEST_LOCATION
                    )
                }
                .setCancelable(false)

            // For a finishing activity no dialog is shown, and the permission is not requested.
            if (!isFinishing) {
                dialog.show()
            }
        } else {
            Utils.requestPermissions(
                this,
                Const.PERMISSIONS_LOCATION,
                Const.REQUEST_LOCATION
            )
        }
    }

    protected fun tryOpenUrlExternal(inputUri: Uri, forceExternal: Boolean = false): Boolean {

        var url = inputUri
        if (url.isRelative) {
            // Use 'http' scheme as a default
            url = Uri.parse("http://$url")
        }

        val hostUrl = "//${url.host}"

        var isExternal = false

        // Matching is by substring, so the entry "example.com" also matches "//shop.example.com",
        // while an entry that starts with "//" matches only from the start of the host.
        for (str in resources.getStringArray(R.array.external_urls)) {
            if (hostUrl.contains(str)) {
                isExternal = true
                break
            }
        }

        // Returns true even when no app could take the URI and the ActivityNotFoundException was
        // only logged.
        if (isExternal || forceExternal) {

            AppLogger.tag("HANDLE_URI")
            AppLogger.debug("opening external uri $url")

            try {
                val intent = Intent(Intent.ACTION_VIEW, url)
                startActivity(intent)
            } catch (ex: ActivityNotFoundException) {
                AppLogger.tag("HANDLE_URI")
                AppLogger.error(ex, ex.message ?: "ActivityNotFoundException open external uri")
            }

            return true
        } else if (!URLUtil.isNetworkUrl(url.toString())) {

            // Schemes other than http and https, such as mailto: or tel:, are also sent to
            // ACTION_VIEW.
            AppLogger.tag("HANDLE_URI")
            AppLogger.debug("opening non network uri $url")

            try {
                val intent = Intent(Intent.ACTION_VIEW, url)
                startActivity(intent)
            } catch (ex: ActivityNotFoundException) {
                AppLogger.tag("HANDLE_URI")
                AppLogger.error(ex, ex.message ?: "ActivityNotFoundException open NON network uri")
            }

            return true
        }

        // Reached only for http or https URIs whose host matched no entry, with forceExternal off.
        return false
    }
}
