package com.selrimex.peldalor.android

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import androidx.core.content.FileProvider
import androidx.startup.InitializationProvider
import androidx.work.ListenableWorker
import androidx.work.WorkInfo.State
import androidx.work.Worker
import androidx.work.WorkerParameters
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.WorkForegroundUpdater
import androidx.work.impl.utils.WorkProgressUpdater
import com.selrimex.peldalor.android.push.PushTokenManager
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.util.UUID
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit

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
        forgetFileRoots()
    }

    /** A new process has no file provider paths cached; Robolectric gives each test new folders. */
    fun forgetFileRoots() = ReflectionHelpers.setStaticField(FileProvider::class.java, "sCache", HashMap<String, Any>())

    /** MainActivity launched, its splash played, the permissions allowed and the site's page loaded. */
    fun launchLoaded(intent: Intent? = null): ActivityController<MainActivity> {
        start()
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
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

    /**
     * Android has one cookie store per process. Robolectric makes a new one for each test, while
     * the app's PushTokenManager keeps the one of the test that first used it: this is that store,
     * emptied as a new process finds it.
     */
    fun tokenCookies(): CookieManager = PushTokenManager.cookieManager.apply { removeAllCookies(null) }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The app's timers run on their own threads: waits for them, a few seconds at most. */
    fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!condition() && System.currentTimeMillis() < end) {
            Thread.sleep(50)
            idle()
        }
        assertTrue(condition())
    }

    /** What the WebView asks its client about when the user taps a link to [url]. */
    fun linkTap(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * On Android, work that needs a connection runs once the network is up; Robolectric's network
     * is never validated, so WorkManager holds such work back. This runs the one enqueued work of
     * [worker] once, as run number [attempt] (0 the first), on WorkManager's thread after what is
     * pending there, and ends it on success or failure as WorkManager does.
     */
    fun runEnqueuedWork(worker: Class<out Worker>, attempt: Int = 0): ListenableWorker.Result {
        val app = RuntimeEnvironment.getApplication()
        val wm = WorkManagerImpl.getInstance(app)
        val db = wm.workDatabase
        val run = FutureTask {
            val spec = db.workTagDao().getWorkSpecIdsWithTag(worker.name)
                .map { db.workSpecDao().getWorkSpec(it) }.single { it.state == State.ENQUEUED }
            val params = WorkerParameters(
                UUID.fromString(spec.id), spec.input, listOf(worker.name),
                WorkerParameters.RuntimeExtras(), attempt, wm.configuration.executor,
                wm.workTaskExecutor, wm.configuration.workerFactory,
                WorkProgressUpdater(db, wm.workTaskExecutor),
                WorkForegroundUpdater(db, wm.processor, wm.workTaskExecutor),
            )
            val result = (wm.configuration.workerFactory
                .createWorkerWithDefaultFallback(app, spec.workerClassName, params) as Worker).doWork()
            when (result) {
                is ListenableWorker.Result.Success -> db.workSpecDao().setState(State.SUCCEEDED, spec.id)
                is ListenableWorker.Result.Failure -> db.workSpecDao().setState(State.FAILED, spec.id)
            }
            result
        }
        wm.workTaskExecutor.executeOnBackgroundThread(run)
        return run.get(30, TimeUnit.SECONDS)
    }
}
