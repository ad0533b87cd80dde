// Stand-in for the acquiring SDK's SBP payment form (billing, not served): its contract opens the
// stand-in payment window, which answers unpaid unless a test sets acquiring.PaymentActivity.nextResult.
package sbp

import acquiring.PaymentActivity
import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContract
import payment.PaymentOptions

class SbpPaymentStartData(val paymentOptions: PaymentOptions)

sealed class SbpPaymentResult

class SbpPaymentSuccess : SbpPaymentResult()

class SbpPaymentCanceled : SbpPaymentResult()

class SbpPaymentError : SbpPaymentResult()

/** No bank app to pay in. */
class SbpPaymentStopped : SbpPaymentResult()

object SbpPaymentContract : ActivityResultContract<SbpPaymentStartData, SbpPaymentResult>() {
    override fun createIntent(context: Context, input: SbpPaymentStartData): Intent =
        PaymentActivity.intent(context, "sbp", input.paymentOptions)

    override fun parseResult(resultCode: Int, intent: Intent?): SbpPaymentResult =
        when (resultCode) {
            Activity.RESULT_OK -> SbpPaymentSuccess()
            Activity.RESULT_CANCELED -> SbpPaymentCanceled()
            PaymentActivity.RESULT_NO_BANKS -> SbpPaymentStopped()
            else -> SbpPaymentError()
        }
}
