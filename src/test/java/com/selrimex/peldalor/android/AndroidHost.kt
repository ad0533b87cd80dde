package com.selrimex.peldalor.android

import androidx.startup.InitializationProvider
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import java.io.File

/**
 * What Android does for the app beyond Robolectric's own start: it creates the manifest's
 * start-up provider (WorkManager's initializer), which Robolectric only creates on demand, and the
 * system WebView keeps its data folder in the app's data directory.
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
}
