/*
 * Handles a nullable payment result, and a null result changes nothing. Otherwise it stores
 * a_2.a(result) in activity.version. It then shows or hides the SBP and T-Pay buttons depending on
 * whether any entry in result.b() has that kind.
 */
package com.selrimex.peldalor.android

import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatButton
import uk.a_2
import zk.p_2
import zk.t_2

class ShowPaymentsWindowResult(private val activity: MainActivity) : Function1<t_2?, Unit> {
    override fun invoke(result: t_2?) {
        // Обработать платежное окошко
        if (result != null) {
            activity.version = a_2.a(result)
            // Показать кнопку СБП, если СБП включен
            val containSBP = result.b().any { it.b() == p_2.SBP }
            activity.findViewById<AppCompatButton>(R.id.btn_sbp_pay).visibility =
                if (containSBP) View.VISIBLE else View.GONE
            // Показать кнопку T-Pay
            val containTPay = result.b().any { it.b() == p_2.TinkoffPay }
            activity.findViewById<LinearLayout>(R.id.btn_t_pay).visibility =
                if (containTPay) View.VISIBLE else View.GONE
        }
    }
}
