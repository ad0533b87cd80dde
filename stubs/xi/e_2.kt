// Stand-in for the acquiring SDK's order options (billing, not served): MainActivity sets the
// readable properties, the dead helpers the obfuscated setters.
package xi

import kl.b0_2

class e_2 {
    var orderId: String = ""
    var amount: Long = 0
    var paymentId: Long = 0
    var description: String = ""
    var successURL: String? = null

    fun q(orderId: String) {
        this.orderId = orderId
    }

    fun p(amount: b0_2) {
        this.amount = amount.amount
    }

    fun r(successURL: String) {
        this.successURL = successURL
    }
}
