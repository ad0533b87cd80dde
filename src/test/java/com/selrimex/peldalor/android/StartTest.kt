package com.selrimex.peldalor.android

import android.Manifest
import android.content.pm.PackageManager
import android.os.Looper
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
        shadowOf(activity.application).grantPermissions(*request.requestedPermissions)
        activity.onRequestPermissionsResult(
            124, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED },
        )
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(
            "https://m.shop.example/?app=android",
            shadowOf(activity.mainScreen.webView).lastLoadedUrl,
        )
    }
}
