/*
 * Checks that the store's in-app update answer is written to an update cookie of the site. The
 * HostPlayStore shadow holds the FakeAppUpdateManager the test configures before launch. Launch
 * produces the first cookie. After the fake's answer changes, InAppUpdateManager.checkForUpdate
 * and an idle pass must rewrite the cookie.
 */
package com.selrimex.peldalor.android

import android.webkit.CookieManager
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager
import com.selrimex.peldalor.android.services.InAppUpdateManager
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [HostPlayStore::class], instrumentedPackages = ["com.google.android.play.core.appupdate"])
class UpdateTest {
    /**
     * orEmpty keeps the in check and the failure message usable when no cookie is set.
     */
    private fun cookies() = CookieManager.getInstance().getCookie("https://m.shop.example").orEmpty()

    @Test
    fun theStoresAnswerIsWrittenToTheUpdateCookie() {
        HostPlayStore.store = FakeAppUpdateManager(RuntimeEnvironment.getApplication()).apply { setUpdateAvailable(2) }
        val activity = AndroidHost.launchLoaded().get()
        assertTrue(cookies(), "update_available=true" in cookies())

        HostPlayStore.store.setUpdateNotAvailable()
        InAppUpdateManager.checkForUpdate(activity)
        AndroidHost.idle()
        assertTrue(cookies(), "update_available=false" in cookies())
    }
}
