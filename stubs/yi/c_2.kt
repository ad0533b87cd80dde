// Stand-in for the acquiring SDK's Yandex Pay part (billing, not served): the Yandex Pay button
// (f_2, a fragment) and the payment window that pays with what Yandex Pay gave. Yandex Pay can't be
// had here: the button answers cancelled when tapped, unless a test has set f_2.nextResult; the
// window is the stand-in payment window, acquiring.PaymentActivity.
package yi

import acquiring.Acquiring
import acquiring.PaymentActivity
import acquiring.PaymentActivity.Outcome
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import payment.PaymentOptions
import ru.tinkoff.acquiring.yandexpay.AcqYandexPayResult

object c_2 {
    /** The Yandex Pay button for one payment; its answer goes to one of the three callbacks. */
    fun c(
        acquiring: Acquiring,
        activity: Activity,
        data: zi.c_2,
        options: PaymentOptions,
        requestCode: Int,
        isProduction: Boolean,
        enableLogging: Boolean,
        themeId: Int?,
        onError: (Throwable) -> Unit,
        onCancel: () -> Unit,
        onSuccess: (AcqYandexPayResult.Success) -> Unit,
    ): f_2 = f_2().also {
        it.onError = onError
        it.onCancel = onCancel
        it.onSuccess = onSuccess
    }

    /** Opens the payment window for [paymentId]; its answer comes back under [requestCode]. */
    fun d(acquiring: Acquiring, activity: Activity, requestCode: Int, result: AcqYandexPayResult.Success, paymentId: Long) {
        val intent = Intent(activity, PaymentActivity::class.java).putExtra(PaymentActivity.EXTRA_METHOD, "yandexpay")
        activity.startActivityForResult(intent, requestCode)
    }
}

class f_2 : Fragment() {
    var onError: (Throwable) -> Unit = {}
    var onCancel: () -> Unit = {}
    var onSuccess: (AcqYandexPayResult.Success) -> Unit = {}

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        Button(inflater.context).apply {
            text = "Yandex Pay"
            setOnClickListener {
                val outcome = nextResult
                nextResult = Outcome.CANCELED
                when (outcome) {
                    Outcome.SUCCESS -> onSuccess(AcqYandexPayResult.Success())
                    Outcome.CANCELED -> onCancel()
                    else -> onError(IllegalStateException("Yandex Pay failed"))
                }
            }
        }

    companion object {
        /** For tests only, never set by the app: how the next tap on the button answers; used once. */
        @Volatile
        var nextResult: Outcome = Outcome.CANCELED
    }
}
