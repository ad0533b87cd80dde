// Stand-in for the acquiring SDK's payment options (billing, not served): what one payment is,
// filled by the callers' option blocks and read by the payment windows.
package payment

import xi.a_2
import xi.c_2
import xi.e_2

class PaymentOptions {
    val order = e_2()
    val customer = a_2()
    val features = c_2()
    var terminalKey: String = ""
    var publicKey: String = ""

    fun setOptions(options: PaymentOptions.() -> Unit): PaymentOptions {
        options()
        return this
    }

    fun orderOptions(options: e_2.() -> Unit) {
        order.options()
    }

    fun customerOptions(options: a_2.() -> Unit) {
        customer.options()
    }

    fun setTerminalParams(terminalKey: String, publicKey: String) {
        this.terminalKey = terminalKey
        this.publicKey = publicKey
    }

    /** Sets the payment id, which is kept with the order options. */
    fun v(paymentId: Long) {
        order.paymentId = paymentId
    }

    /** Fills the feature options. */
    fun m(options: c_2.() -> Unit) {
        features.options()
    }
}
