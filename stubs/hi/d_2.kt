// Stand-in for the acquiring SDK's payment listener and payment state (billing, not served): the
// answers of acquiring.PaymentProcess, each doing nothing unless overridden.
package hi

open class d_2 {
    /** The payment failed. */
    open fun a(throwable: Throwable, paymentId: Long?) {}

    /** The payment's state changed. */
    open fun b(state: g_2?) {}

    /** The payment needs a payment window, the one [state] names. */
    open fun c(state: ai.b_2) {}

    /** The payment is paid. */
    open fun d(paymentId: Long, cardId: String?, rebillId: String?) {}
}

enum class g_2 {
    CANCELLED
}
