/*
 * Copies the order id and amount into the order options, and gives r a success page under the
 * activity's base URL.
 */
package com.selrimex.peldalor.android

import kl.b0_2
import xi.e_2

class CreatePaymentOrderOptions(
    private val orderId: String,
    private val amount: Long,
    private val activity: MainActivity
) :
    Function1<e_2, Unit> {
    override fun invoke(orderOptions: e_2) {
        orderOptions.q(orderId)
        orderOptions.p(b0_2.d.a(amount))
        // Plain concatenation with no separator, so baseUrl must already end with a slash.
        orderOptions.r(activity.baseUrl + "payment/success.html")
    }

}
