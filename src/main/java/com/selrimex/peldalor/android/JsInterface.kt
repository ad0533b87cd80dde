/*
 * Exposes native actions to page JavaScript: each annotated method forwards its arguments to the
 * one JsInterfaceListener given at construction. The page switches a fast-SBP flag through
 * enableFastSBPPayment and disableFastSBPPayment. makePaymentV2 reads that flag to decide whether
 * a payment request also opens the SBP window. The WebView calls @JavascriptInterface methods on a
 * background thread. The listener is therefore called off the main thread, except for the SBP
 * window opened from makePaymentV2, which is posted to Dispatchers.Main.
 */
package com.selrimex.peldalor.android

import android.webkit.JavascriptInterface
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class JsInterface(listener: JsInterfaceListener) {
    private val interfaceListener: JsInterfaceListener = listener
    /**
     * Starts false and changes only through the page's enable and disable calls, so makePaymentV2
     * opens only the regular window until the page enables fast SBP.
     */
    private var sbpFastPayEnabled: Boolean = false

    /**
     * Работа с телефоном:
     */
    @JavascriptInterface
    fun getClientPhone(phone: String?) {
        // A null phone from the page is passed on unchanged, and the listener decides how to
        // handle it.
        interfaceListener.getClientPhone(phone)
    }

    @JavascriptInterface
    fun check() {

    }

    /**
     * NativeInterface.shareLink(title, link)
     */
    @JavascriptInterface
    fun shareLink(title: String, link: String) {
        interfaceListener.shareLink(title, link)
    }

    @JavascriptInterface
    fun checkTips() {

    }

    /**
     * NativeInterface.requestNotificationPermission()
     */
    @JavascriptInterface
    fun requestNotificationPermission() {
        interfaceListener.requestNotificationPermission()
    }

    /**
     * NativeInterface.hapticOnce()
     */
    @JavascriptInterface
    fun hapticOnce() {
        interfaceListener.hapticOnce()
    }

    /**
     * NativeInterface.hapticTwice()
     */
    @JavascriptInterface
    fun hapticTwice() {
        interfaceListener.hapticTwice()
    }

    /**
     * Запустить сканирование QR кода
     */
    @JavascriptInterface
    fun startScanQR(title: String, desc: String) {
        interfaceListener.startScanQR(title, desc)
    }

    @JavascriptInterface
    fun makePaymentV2(
        login: String,
        key: String,
        payId: Long,
        orderKey: String,
        amount: Long,
        clientId: String,
        email: String,
        onSuccessAction: String
    ) {
        // With fast SBP on, the regular window is shown first and the SBP window is then queued on
        // the main dispatcher, so both calls happen for one request.
        if (sbpFastPayEnabled) {
            interfaceListener.showPaymentsWindow(
                login,
                key,
                payId,
                orderKey,
                amount,
                clientId,
                email,
                onSuccessAction
            )
            // Окно СБП открывается в главном потоке
            CoroutineScope(Dispatchers.Main).launch {
                interfaceListener.showPaymentsWindowSbp(
                    login,
                    key,
                    payId,
                    orderKey,
                    amount,
                    clientId,
                    email,
                    onSuccessAction
                )
            }
        } else {
            // With fast SBP off, only the regular window is requested, on the JavaScript bridge
            // thread.
            interfaceListener.showPaymentsWindow(
                login,
                key,
                payId,
                orderKey,
                amount,
                clientId,
                email,
                onSuccessAction
            )
        }
    }

    @JavascriptInterface
    fun makePaymentSbp(
        login: String,
        key: String,
        payId: Long,
        orderKey: String,
        amount: Long,
        clientId: String,
        email: String,
        onSuccessAction: String
    ) {
        // Unlike makePaymentV2, this ignores the fast-SBP flag and calls the SBP window directly
        // on the bridge thread.
        interfaceListener.showPaymentsWindowSbp(
            login,
            key,
            payId,
            orderKey,
            amount,
            clientId,
            email,
            onSuccessAction
        )
    }

    /**
     * Скрыть экран оплаты
     */
    @JavascriptInterface
    fun cancelPayment() {
        interfaceListener.hidePaymentsWindow()
    }

    /**
     * Передать событие слушателю
     */
    @JavascriptInterface
    fun fireNativeEvent(event: String) {
        interfaceListener.fireNativeEvent(event)
    }

    @JavascriptInterface
    fun showTipsForm(layoutId: String?) {
        interfaceListener.showTipsForm(layoutId)
    }

    @JavascriptInterface
    fun launchMarket() {
        interfaceListener.launchMarket()
    }

    @JavascriptInterface
    fun enableFastSBPPayment() {
        // The local flag changes before the listener is told, and only makePaymentV2 reads this
        // flag.
        this.sbpFastPayEnabled = true
        interfaceListener.enableFastSBPPayment()
    }

    @JavascriptInterface
    fun disableFastSBPPayment() {
        // After this call, makePaymentV2 falls back to showing only the regular window.
        this.sbpFastPayEnabled = false
        interfaceListener.disableFastSBPPayment()
    }

    /**
     * Слушатель вызываемых методов HTML
     */
    interface JsInterfaceListener {
        /**
         * Receives the eight arguments of makePaymentV2 and makePaymentSbp unchanged.
         */
        fun showPaymentsWindow(
            login: String,
            key: String,
            payId: Long,
            orderKey: String,
            amount: Long,
            clientId: String,
            email: String,
            onSuccessAction: String
        )

        /**
         * Called directly from makePaymentSbp, and also from makePaymentV2 through the main
         * dispatcher when fast SBP is on.
         */
        fun showPaymentsWindowSbp(
            login: String,
            key: String,
            payId: Long,
            orderKey: String,
            amount: Long,
            clientId: String,
            email: String,
            onSuccessAction: String
        )

        fun getClientPhone(phone: String?)
        fun shareLink(title: String, link: String)
        fun requestNotificationPermission()
        fun hapticOnce()
        fun hapticTwice()
        fun startScanQR(title: String, desc: String)
        fun hidePaymentsWindow()
        fun fireNativeEvent(event: String)
        fun showTipsForm(layoutId: String?)
        fun launchMarket()
        fun enableFastSBPPayment()
        fun disableFastSBPPayment()
    }

    companion object {
        private const val MARKET_URL =
            "https://play.google.com/store/apps/details?id=com.example.storeapp"

    }
}
