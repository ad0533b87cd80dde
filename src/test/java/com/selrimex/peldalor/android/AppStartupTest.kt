/*
 * Checks what App sets up at process start and what sendInfoToAppMetrika reports. HostAppMetrica
 * is installed as a shadow that keeps each reported profile, which reported() then flattens into a
 * plain list.
 */
package com.selrimex.peldalor.android

import android.app.NotificationChannel
import android.app.NotificationManager
import android.webkit.CookieManager
import androidx.appcompat.app.AppCompatDelegate
import messaging.MessagingSdk
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [HostAppMetrica::class])
class AppStartupTest {
    private val app = RuntimeEnvironment.getApplication() as App
    private val notifications = app.getSystemService(NotificationManager::class.java)

    @Test
    fun startUpSetsLightModeTheMarketingSdkAndBothChannels() {
        // Start-up turns night mode off and creates a high-importance default channel and a
        // silent, low-importance service channel.
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())
        assertNotNull(MessagingSdk.configuration)
        assertEquals(NotificationManager.IMPORTANCE_HIGH, notifications.getNotificationChannel("default").importance)
        val service = notifications.getNotificationChannel("service")
        assertEquals(NotificationManager.IMPORTANCE_LOW, service.importance)
        assertEquals(null, service.sound)
    }

    /** The reported attributes, read off AppMetrica's profile updates (key and value fields). */
    private fun reported(): List<Any?> = HostAppMetrica.profiles.last().userProfileUpdates.flatMap { update ->
        val patch = update.userProfileUpdatePatcher
        // Walks the patcher's class and every superclass and reads each declared field, so the key
        // and value appear in the flat list whichever class declares them.
        generateSequence<Class<*>>(patch.javaClass) { it.superclass }
            .flatMap { it.declaredFields.asSequence() }
            .map { it.isAccessible = true; it.get(patch) }.toList()
    }

    @Test
    fun theProfileCarriesTheLocationCookieAndWhetherNotificationsAreFullyOn() {
        // A current-location cookie on the site host becomes the location attribute, here kazan.
        // With every channel on, the notifications flag is reported as true.
        CookieManager.getInstance().setCookie("https://m.shop.example/", "current-location=kazan")
        app.sendInfoToAppMetrika()
        assertTrue(reported().containsAll(listOf("location", "kazan", "appmetrica_notifications_enabled", true)))

        // A single channel at IMPORTANCE_NONE is enough to report false. After that channel is
        // deleted, turning notifications off for the whole app reports false as well.
        notifications.createNotificationChannel(NotificationChannel("muted", "muted", NotificationManager.IMPORTANCE_NONE))
        app.sendInfoToAppMetrika()
        assertTrue(false in reported())
        notifications.deleteNotificationChannel("muted")
        shadowOf(notifications).setNotificationsEnabled(false)
        app.sendInfoToAppMetrika()
        assertTrue(false in reported())
    }
}
