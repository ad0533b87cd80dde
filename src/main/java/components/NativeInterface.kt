package components

import android.webkit.JavascriptInterface

/**
 * The page's bridge of the previous main screen (window.NativeInterface). The page calls these on a
 * WebView thread; each hands on to [listener]. The names are the site's bridge names, makePayment
 * being the one that makePaymentV2 followed.
 */
class NativeInterface(private val listener: Listener) {

    @JavascriptInterface
    fun getClientPhone(phone: String?) = listener.onClientPhone(phone)

    @JavascriptInterface
    fun showTipsForm(layoutId: String?) = listener.onOpenCloudTips(layoutId)

    @JavascriptInterface
    fun makePayment(
        terminalId: Long,
        password: String,
        key: String,
        paymentId: Long,
        orderId: Int,
        amount: Long,
        clientId: String,
        email: String,
    ) = listener.onPaymentRequested(terminalId, password, key, paymentId, orderId, amount, clientId, email)

    @JavascriptInterface
    fun cancelPayment() = listener.onClosePayment()

    interface Listener {
        fun onClientPhone(clientPhone: String?)
        fun onOpenCloudTips(layoutId: String?)
        fun onPaymentRequested(
            terminalId: Long,
            password: String,
            key: String,
            paymentId: Long,
            orderId: Int,
            amount: Long,
            clientId: String,
            email: String,
        )
        fun onClosePayment()
    }
}
