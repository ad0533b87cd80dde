/*
 * Builds the payment options: it passes the payment id to v and attaches the order, customer and
 * features configuration lambdas. The customer lambda requires the substring rule on clientId.
 */
package com.selrimex.peldalor.android

import payment.PaymentOptions

class PaymentOptionsSetup(
    private val paymentId: Long,
    private val orderId: String,
    private val amount: Long,
    private val activity: MainActivity,
    private val clientId: String,
    private val email: String,
) :
    Function1<PaymentOptions, Unit> {
    override fun invoke(setOptions: PaymentOptions) {
        setOptions.v(paymentId)
        setOptions.orderOptions(CreatePaymentOrderOptions(orderId, amount, activity))
        setOptions.customerOptions(CreatePaymentCustomerOptions(clientId, email))
        setOptions.m(CreatePaymentFeaturesOptions)
    }
}
