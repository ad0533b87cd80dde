/*
 * Calls each method of the JsInterface that the loaded MainActivity registers on its WebView as
 * NativeInterface, the way the page would. It then checks the intent started, the MessagingSdk
 * operation queued, the vibration played or the analytics event recorded. The activity is launched
 * lazily on first use in each test, with the starts from its launch cleared, so started() sees
 * only what the bridge call started.
 */
package com.selrimex.peldalor.android

import android.content.Intent
import android.net.Uri
import android.os.VibrationEffect
import android.os.vibrator.PrebakedSegment
import android.provider.Settings
import com.selrimex.peldalor.android.scanner.ScannerActivity
import messaging.MessagingSdk
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVibrator
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [HostAppMetrica::class])
class BridgeTest {
    private val main by lazy { AndroidHost.launchLoaded().get().also { shadowOf(it).clearNextStartedActivities() } }
    private val bridge by lazy { shadowOf(main.mainScreen.webView).getJavascriptInterface("NativeInterface") as JsInterface }
    /**
     * Pops the next started activity, so successive calls see successive starts.
     */
    private fun started() = shadowOf(main).nextStartedActivity

    @Test
    fun clientPhoneGoesToTheMarketingSdk() {
        MessagingSdk.pendingOperations.clear()
        // Null, empty, blank and undefined phones queue nothing; only a real number becomes a
        // setUserProfile operation.
        listOf(null, "", " ", "undefined").forEach { bridge.getClientPhone(it) }
        assertTrue(MessagingSdk.pendingOperations.isEmpty())
        bridge.getClientPhone("+79001234567")
        val op = MessagingSdk.pendingOperations.single()
        assertEquals("setUserProfile", op.name)
        assertEquals("+79001234567", op.body.customer?.mobilePhone)
    }

    @Test
    fun shareSettingsAndMarketOpenOutside() {
        bridge.shareLink("Пицца", "https://m.shop.example/p/1")
        val chooser = started()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // Sharing wraps an ACTION_SEND of the link text in a chooser, and the send intent is read
        // back from EXTRA_INTENT.
        @Suppress("DEPRECATION") val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("https://m.shop.example/p/1", send.getStringExtra(Intent.EXTRA_TEXT))

        bridge.requestNotificationPermission()
        val settings = started()
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.action)
        assertEquals(main.packageName, settings.getStringExtra(Settings.EXTRA_APP_PACKAGE))

        bridge.launchMarket()
        val market = started()
        assertEquals(Intent.ACTION_VIEW, market.action)
        assertEquals(Uri.parse(main.getString(R.string.market_url)), market.data)
        // The market link is pinned to the Play Store package.
        assertEquals("com.android.vending", market.`package`)
    }

    @Test
    fun tipsFormOpensOnlyWithALayoutId() {
        // Without an id, whether null or empty, no tips page is started.
        bridge.showTipsForm(null)
        bridge.showTipsForm("")
        assertNull(started())
        bridge.showTipsForm("abc12")
        val tips = started()
        assertEquals(Intent.ACTION_VIEW, tips.action)
        assertEquals("https://pay.cloudtips.ru/p/abc12", tips.dataString)
    }

    @Test
    fun hapticsVibrateOnceAndTwice() {
        // ShadowVibrator keeps the segments of the last effect played (one predefined effect here).
        fun played() = (ReflectionHelpers.getStaticField<List<Any>>(ShadowVibrator::class.java, "vibrationEffectSegments")
            .single() as PrebakedSegment).effectId
        bridge.hapticOnce()
        assertEquals(VibrationEffect.EFFECT_CLICK, played())
        // Each call replaces the recorded effect, so played() reads the latest one.
        bridge.hapticTwice()
        assertEquals(VibrationEffect.EFFECT_DOUBLE_CLICK, played())
    }

    @Test
    fun nativeEventGoesToAnalytics() {
        HostAppMetrica.events.clear()
        // An empty event name is dropped, so only cart_opened reaches HostAppMetrica.
        bridge.fireNativeEvent("")
        bridge.fireNativeEvent("cart_opened")
        assertEquals(listOf("cart_opened"), HostAppMetrica.events)
    }

    @Test
    fun scanQrStartsTheScannerForResult() {
        bridge.startScanQR("Сканер", "Наведите камеру")
        val scan = shadowOf(main).nextStartedActivityForResult
        // The scanner starts for result with code 200, and its title and desc extras come from the
        // two arguments.
        assertEquals(200, scan.requestCode)
        assertEquals(ScannerActivity::class.java.name, scan.intent.component?.className)
        assertEquals("Сканер", scan.intent.getStringExtra("title"))
        assertEquals("Наведите камеру", scan.intent.getStringExtra("desc"))
    }
}
