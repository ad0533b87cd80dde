/*
 * Passes part of the client id, the email and a fixed "NO" string to the customer options it is
 * given.
 */
package com.selrimex.peldalor.android

import xi.a_2

class CreatePaymentCustomerOptions(
    private val clientId: String,
    private val email: String
) :
    Function1<a_2, Unit> {
    override fun invoke(customerOptions: a_2) {
        // Keeps the characters from index 32 onward, so a clientId shorter than 32 characters
        // throws.
        val customerId = clientId.substring(32)
        customerOptions.j(customerId)
        customerOptions.k(email)
        customerOptions.i("NO")
    }
}
