// Stand-in for the acquiring SDK's T-Pay payment (billing, not served): its contract opens the
// stand-in payment window, which answers unpaid unless a test sets acquiring.PaymentActivity.nextResult.
package tpay

import acquiring.PaymentActivity
import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContract
import payment.PaymentOptions

object TpayPayment {

    const val EXTRA_VERSION = "tpay.TpayPayment.VERSION"

    class StartData(val paymentOptions: PaymentOptions, val version: String)

    sealed class Result

    class Success : Result()

    class Canceled : Result()

    class Error : Result()

    object Contract : ActivityResultContract<StartData, Result>() {
        override fun createIntent(context: Context, input: StartData): Intent =
            PaymentActivity.intent(context, "tpay", input.paymentOptions)
                .putExtra(EXTRA_VERSION, input.version)

        override fun parseResult(resultCode: Int, intent: Intent?): Result =
            when (resultCode) {
                Activity.RESULT_OK -> Success()
                Activity.RESULT_CANCELED -> Canceled()
                else -> Error()
            }
    }
}
