/*
 * When the result is non-null, stores a_2.a(result) in activity.version. If any entry is SBP, it
 * shows progress, initialises the acquiring session and launches the SBP form with the shared App
 * payment options, in that order. A null result, or one without SBP, starts nothing.
 */
package com.selrimex.peldalor.android

import sbp.SbpPaymentStartData
import uk.a_2
import zk.p_2
import zk.t_2

class ShowSbpPaymentsResult(private val activity: MainActivity) : Function1<t_2?, Unit>{
    override fun invoke(result: t_2?) {
        if (result != null) {
            activity.version = a_2.a(result)
            // Если СБП доступен, сразу запустить оплату через СБП
            val containSBP = result.b().any { it.b() == p_2.SBP }
            if (containSBP) {
                activity.progressPaymentVisibly(true)
                App.acquiring.initPaymentSession()
                activity.sbpFormPayment.launch(SbpPaymentStartData(App.paymentOptions))
            }

        }
    }
}
