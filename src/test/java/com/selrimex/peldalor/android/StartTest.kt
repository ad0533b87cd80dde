package com.selrimex.peldalor.android

import android.Manifest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun startLoadsTheSiteAfterTheSplashAndThePermissions() {
        assertTrue(RuntimeEnvironment.getApplication() is App)
        AndroidHost.start()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        shadowOf(activity.loadScreen.videoLogo).onPreparedListener.onPrepared(null)
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(124, request.requestCode)
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in request.requestedPermissions)
        AndroidHost.allowRequestedPermissions(activity)

        assertEquals(
            "https://m.shop.example/?app=android",
            shadowOf(activity.mainScreen.webView).lastLoadedUrl,
        )
    }
}
