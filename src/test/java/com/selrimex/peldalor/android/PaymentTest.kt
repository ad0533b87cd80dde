/*
 * Drives the native payment sheet that the page opens through the NativeInterface bridge, and the
 * PaymentActivity window that each pay button starts for a result. A test opens the sheet with
 * makePaymentV2 or makePaymentSbp and taps a button. pay() then plays the round trip: it sets the
 * outcome PaymentActivity will report, builds that activity from the started intent and hands its
 * result back to MainActivity. Assertions read the sheet's views, the latest toast and the
 * WebView's last load or script. The properties are lazy, so the activity is launched only once a
 * test body first uses them.
 */
package com.selrimex.peldalor.android

import acquiring.PaymentActivity
import acquiring.PaymentActivity.Outcome
import android.content.Intent
import android.os.Looper
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import tpay.TpayPayment
import zk.p_2
import zk.t_2
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PaymentTest {
    /**
     * The started-activity queue is cleared after launch, so the first intent a test reads is one
     * that the payment started.
     */
    private val main by lazy { AndroidHost.launchLoaded().get().also { shadowOf(it).clearNextStartedActivities() } }
    private val bridge by lazy { shadowOf(main.mainScreen.webView).getJavascriptInterface("NativeInterface") as JsInterface }
    private val screen get() = main.mainScreen
    /**
     * Both getters are read again on each use, so they always reflect the current main screen.
     */
    private val web get() = shadowOf(screen.webView)

    /**
     * The amount 150 and the action string reach the assertions below; the action is the
     * JavaScript expected to run after a successful payment.
     */
    private fun open(action: String = "") =
        bridge.makePaymentV2("T1", "key", 77L, "order-5", 150L, "client-1", "a@b.c", action)

    /**
     * Wraps the given PaymethodData in a t_2, the value the result handlers below take.
     */
    private fun terminal(vararg methods: t_2.PaymethodData) = t_2(methods.toList())

    /** Drains the animations (the sheet fades out in 600 ms). */
    private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    /** The user taps [button]; the payment window answers [outcome]. Returns the window's intent. */
    private fun pay(button: View, outcome: Outcome = Outcome.CANCELED): Intent {
        // nextResult is set before the click so that the window built below reports this outcome.
        PaymentActivity.nextResult = outcome
        button.performClick()
        val started = shadowOf(main).nextStartedActivityForResult
        // setup() runs create, start and resume, which is where the window sets its result.
        val window = Robolectric.buildActivity(PaymentActivity::class.java, started.intent).setup().get()
        // Feeds the window's result code and intent back to MainActivity as its activity result
        // for the started intent.
        shadowOf(main).receiveResult(started.intent, shadowOf(window).resultCode, shadowOf(window).resultIntent)
        AndroidHost.idle()
        return started.intent
    }

    /**
     * A null intent yields null instead of throwing.
     */
    private fun method(intent: Intent?) = intent?.getStringExtra(PaymentActivity.EXTRA_METHOD)

    @Test
    fun paymentSheetShowsTheAmountAndTheTerminalsPayMethods() {
        open()
        assertEquals(View.VISIBLE, screen.wrapPayment.visibility)
        // The amount 150 passed to open() is shown as "150 ₽".
        assertEquals("150 ₽", screen.paySum.text.toString())
        // The stand-in terminal offers SBP and T-Pay.
        assertEquals(View.VISIBLE, screen.btnSbpPay.visibility)
        assertEquals(View.VISIBLE, screen.btnTPay.visibility)

        // A terminal offering only p_2.TinkoffPay with version "3.1" hides the SBP button and
        // keeps T-Pay.
        ShowPaymentsWindowResult(main)(terminal(t_2.PaymethodData(p_2.TinkoffPay, "3.1")))
        assertEquals(View.GONE, screen.btnSbpPay.visibility)
        assertEquals(View.VISIBLE, screen.btnTPay.visibility)
        val tpay = pay(screen.btnTPay)
        assertEquals("tpay", method(tpay))
        // The terminal's version travels to the window as EXTRA_VERSION.
        assertEquals("3.1", tpay.getStringExtra(TpayPayment.EXTRA_VERSION))

        // A terminal offering only SBP reverses both buttons.
        ShowPaymentsWindowResult(main)(terminal(t_2.PaymethodData(p_2.SBP)))
        assertEquals(View.VISIBLE, screen.btnSbpPay.visibility)
        assertEquals(View.GONE, screen.btnTPay.visibility)
    }

    @Test
    fun cancelPaymentHidesTheSheet() {
        open()
        // The page cancels the payment; the sheet fades out, so the animations must be drained
        // before it reads GONE.
        bridge.cancelPayment()
        settle()
        assertEquals(View.GONE, screen.wrapPayment.visibility)
    }

    @Test
    fun cardWindowResults() {
        open()
        // The default CANCELED outcome leaves the progress hidden, the content visible and the
        // sheet open after the animations.
        val card = pay(screen.payCard)
        assertEquals("card", method(card))
        assertEquals(150L, card.getLongExtra(PaymentActivity.EXTRA_AMOUNT, 0))
        assertEquals(View.GONE, screen.paymentProgress.visibility)
        assertEquals(View.VISIBLE, screen.wrapPaymentContent.visibility)
        settle()
        assertEquals(View.VISIBLE, screen.wrapPayment.visibility)

        // ERROR shows the failure toast and keeps the sheet open for another try.
        pay(screen.payCard, Outcome.ERROR)
        assertEquals("Ошибка оплаты. Повторите позднее", ShadowToast.getTextOfLatestToast())
        assertEquals(View.VISIBLE, screen.wrapPayment.visibility)

        // SUCCESS closes the sheet, and the last URL the WebView loaded is the site root.
        pay(screen.payCard, Outcome.SUCCESS)
        settle()
        assertEquals(View.GONE, screen.wrapPayment.visibility)
        assertEquals("https://m.shop.example/", web.lastLoadedUrl)
    }

    @Test
    fun sbpAndTPayWindowResultsRunThePageAction() {
        // On success the action given to open() is evaluated in the page before the sheet fades
        // out.
        open("window.paid('sbp')")
        assertEquals("sbp", method(pay(screen.btnSbpPay, Outcome.SUCCESS)))
        assertEquals("window.paid('sbp')", web.lastEvaluatedJavascript)
        settle()
        assertEquals(View.GONE, screen.wrapPayment.visibility)

        // A reopened sheet carries its new action; an error leaves it open, and only the later
        // success runs the action.
        open("window.paid('tpay')")
        pay(screen.btnTPay, Outcome.ERROR)
        assertEquals("Ошибка оплаты. Повторите позднее", ShadowToast.getTextOfLatestToast())
        pay(screen.btnTPay, Outcome.SUCCESS)
        assertEquals("window.paid('tpay')", web.lastEvaluatedJavascript)
        settle()
        assertEquals(View.GONE, screen.wrapPayment.visibility)
    }

    @Test
    fun sbpPaymentOpensTheSbpWindowDirectlyAndFastSbpOnlyWhenOffered() {
        // makePaymentSbp skips the sheet and starts the SBP window straight away.
        bridge.makePaymentSbp("T1", "key", 77L, "order-5", 150L, "client-1", "a@b.c", "")
        assertEquals("sbp", method(shadowOf(main).nextStartedActivityForResult?.intent))

        // With fast SBP on, opening a payment both shows the sheet and starts the SBP window.
        bridge.enableFastSBPPayment()
        open()
        AndroidHost.idle()
        assertEquals(View.VISIBLE, screen.wrapPayment.visibility)
        assertEquals("sbp", method(shadowOf(main).nextStartedActivityForResult?.intent))
        // The SBP window's intent was already taken off the queue above, so null here means this
        // terminal result started no further window.
        ShowSbpPaymentsResult(main)(terminal(t_2.PaymethodData(p_2.TinkoffPay, "2.0")))
        assertNull(shadowOf(main).nextStartedActivityForResult)

        // With fast SBP off, opening a payment shows only the sheet and starts no window.
        bridge.disableFastSBPPayment()
        open()
        AndroidHost.idle()
        assertNull(shadowOf(main).nextStartedActivityForResult)
    }
}
