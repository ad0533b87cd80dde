// Stand-in for the acquiring SDK's payment process (billing, not served): the bank finishing a
// payment paid through another service (Google Pay). No bank can be had here: the process answers
// at once when started, cancelled, unless a test has set nextResult.
package acquiring

import acquiring.PaymentActivity.Outcome

class PaymentProcess(private val paymentId: Long) {
    private var listener: hi.d_2? = null

    /** Subscribes [listener] to the answer. */
    fun N(listener: hi.d_2): PaymentProcess {
        this.listener = listener
        return this
    }

    /** Starts the process. */
    fun L(): PaymentProcess {
        val outcome = nextResult
        nextResult = Outcome.CANCELED
        when (outcome) {
            Outcome.SUCCESS -> listener?.d(paymentId, null, null)
            Outcome.CANCELED -> listener?.b(hi.g_2.CANCELLED)
            else -> listener?.a(IllegalStateException("payment $paymentId failed"), paymentId)
        }
        return this
    }

    /** Drops the listener, so that no later answer reaches it. */
    fun release() {
        listener = null
    }

    companion object {
        /** For tests only, never set by the app: how the next process answers; used once. */
        @Volatile
        var nextResult: Outcome = Outcome.CANCELED
    }
}
