// Stand-in for the acquiring SDK's entry object (billing, not served): the real one asks the bank's
// server about the terminal and opens payment sessions. No server can be had here, so this one
// answers every terminal with the same plain TerminalInfo: the pay methods this app's buttons offer
// (SBP, T-Pay with version "2.0", Yandex Pay), called back at once on the caller's thread. Nothing
// is paid: the windows it opens answer as acquiring.PaymentActivity does.
package acquiring

import ai.b_2
import android.app.Activity
import android.content.Context
import payment.PaymentOptions
import zk.p_2
import zk.t_2

class Acquiring(context: Context, val terminalKey: String, val publicKey: String) {

    /** The real SDK opens a payment session on its server; the stand-in has none to open. */
    fun initPaymentSession() {
    }

    /** Never fails here, so [onFailure] is never called. */
    fun checkTerminalInfo(onSuccess: (t_2?) -> Unit, onFailure: (Throwable) -> Unit = {}) {
        onSuccess(
            t_2(
                listOf(
                    t_2.PaymethodData(p_2.SBP),
                    t_2.PaymethodData(p_2.TinkoffPay, "2.0"),
                    t_2.PaymethodData(p_2.YandexPay),
                )
            )
        )
    }

    /** Opens the card payment window, in the screen [state]; its answer comes back under [requestCode]. */
    fun d(activity: Activity, options: PaymentOptions, requestCode: Int, state: b_2) {
        activity.startActivityForResult(PaymentActivity.intent(activity, "card", options), requestCode)
    }

    /** The process that finishes payment [paymentId] paid through another service ([source]). */
    fun b(paymentId: Long, source: ei.d_2): PaymentProcess = PaymentProcess(paymentId)
}
