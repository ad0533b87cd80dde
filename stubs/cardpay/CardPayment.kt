// Stand-in for the acquiring SDK's card payment form (billing, not served): its contract opens the
// stand-in payment window, which answers unpaid unless a test sets acquiring.PaymentActivity.nextResult.
package cardpay

import acquiring.PaymentActivity
import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContract
import payment.PaymentOptions

class CardPaymentStartData(val paymentOptions: PaymentOptions)

sealed class CardPaymentResult

class CardPaymentSuccess : CardPaymentResult()

class CardPaymentCanceled : CardPaymentResult()

class CardPaymentError : CardPaymentResult()

object CardPaymentContract : ActivityResultContract<CardPaymentStartData, CardPaymentResult>() {
    override fun createIntent(context: Context, input: CardPaymentStartData): Intent =
        PaymentActivity.intent(context, "card", input.paymentOptions)

    override fun parseResult(resultCode: Int, intent: Intent?): CardPaymentResult =
        when (resultCode) {
            Activity.RESULT_OK -> CardPaymentSuccess()
            Activity.RESULT_CANCELED -> CardPaymentCanceled()
            else -> CardPaymentError()
        }
}
