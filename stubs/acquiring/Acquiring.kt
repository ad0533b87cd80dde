// Stand-in for the acquiring SDK's entry object (billing, not served): the real one asks the bank's
// server about the terminal and opens payment sessions. No server can be had here, so this one
// answers every terminal with the same plain TerminalInfo: the pay methods this app's buttons offer
// (SBP, and T-Pay with version "2.0"), called back at once on the caller's thread. Nothing is paid.
package acquiring

import android.content.Context
import zk.p_2
import zk.t_2

class Acquiring(context: Context, val terminalKey: String, val publicKey: String) {

    /** The real SDK opens a payment session on its server; the stand-in has none to open. */
    fun initPaymentSession() {
    }

    fun checkTerminalInfo(onSuccess: (t_2?) -> Unit) {
        onSuccess(
            t_2(
                listOf(
                    t_2.PaymethodData(p_2.SBP),
                    t_2.PaymethodData(p_2.TinkoffPay, "2.0")
                )
            )
        )
    }
}
