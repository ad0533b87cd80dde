package com.selrimex.peldalor.android

import android.app.Activity
import android.content.pm.PackageManager
import android.os.Looper
import androidx.startup.InitializationProvider
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File

/**
 * What Android does for the app beyond Robolectric's own start: it creates the manifest's
 * start-up provider (WorkManager's initializer), which Robolectric only creates on demand, and the
 * system WebView keeps its data folder in the app's data directory. The device's and the user's
 * parts of a start (the splash video, the permission answers, the page load) are played here too.
 */
object AndroidHost {
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        File(app.applicationInfo.dataDir, "app_webview").mkdirs()
        Robolectric.setupContentProvider(
            InitializationProvider::class.java,
            "com.selrimex.peldalor.android.androidx-startup",
        )
    }

    /** MainActivity launched, its splash played, the permissions allowed and the site's page loaded. */
    fun launchLoaded(): ActivityController<MainActivity> {
        start()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        shadowOf(activity.loadScreen.videoLogo).onPreparedListener.onPrepared(null)
        allowRequestedPermissions(activity)
        val webView = activity.mainScreen.webView
        shadowOf(webView).webViewClient.onPageFinished(webView, shadowOf(webView).lastLoadedUrl)
        idle()
        return controller
    }

    /** The user allows the permissions the activity asked for last. */
    fun allowRequestedPermissions(activity: Activity) {
        val request = shadowOf(activity).lastRequestedPermission ?: return
        shadowOf(activity.application).grantPermissions(*request.requestedPermissions)
        activity.onRequestPermissionsResult(
            request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED },
        )
        idle()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()
}
