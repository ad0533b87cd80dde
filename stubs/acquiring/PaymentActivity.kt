// Stand-in for the acquiring SDK's payment windows (billing, not served): the one window that the
// card, SBP and T-Pay contracts start, and the previous main screen's card and Yandex Pay windows.
// It shows nothing and finishes at once, unpaid (cancelled), unless a test has set nextResult
// before the window was started.
package acquiring

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import payment.PaymentOptions

class PaymentActivity : Activity() {

    enum class Outcome { CANCELED, SUCCESS, ERROR, NO_BANKS }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val outcome = nextResult
        nextResult = Outcome.CANCELED
        when (outcome) {
            Outcome.CANCELED -> setResult(RESULT_CANCELED)
            Outcome.SUCCESS -> setResult(RESULT_OK)
            Outcome.ERROR -> setResult(RESULT_ERROR)
            Outcome.NO_BANKS -> setResult(RESULT_NO_BANKS)
        }
        finish()
    }

    companion object {
        /** Result code of a failed payment (the previous main screen reads it as 500). */
        const val RESULT_ERROR = 500

        /** Result code of an SBP payment with no bank app to pay in. */
        const val RESULT_NO_BANKS = RESULT_FIRST_USER + 1

        const val EXTRA_METHOD = "acquiring.PaymentActivity.METHOD"
        const val EXTRA_ORDER_ID = "acquiring.PaymentActivity.ORDER_ID"
        const val EXTRA_AMOUNT = "acquiring.PaymentActivity.AMOUNT"

        /**
         * For tests only, never set by the app: how the next window started answers. It is used
         * once and goes back to CANCELED.
         */
        @JvmStatic
        @Volatile
        var nextResult: Outcome = Outcome.CANCELED

        /** The window for one payment by [method] ("card", "sbp" or "tpay"). */
        fun intent(context: Context, method: String, options: PaymentOptions): Intent =
            Intent(context, PaymentActivity::class.java)
                .putExtra(EXTRA_METHOD, method)
                .putExtra(EXTRA_ORDER_ID, options.order.orderId)
                .putExtra(EXTRA_AMOUNT, options.order.amount)
    }
}
