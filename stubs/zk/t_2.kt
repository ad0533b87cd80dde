// Stand-in for the acquiring SDK's terminal info (billing, not served): the pay methods a terminal
// accepts, as acquiring.Acquiring.checkTerminalInfo answers them.
package zk

class t_2(private val paymethods: List<PaymethodData>) {

    /** The pay methods. */
    fun b(): List<PaymethodData> = paymethods

    /** One pay method, with its version where it has one (T-Pay). */
    class PaymethodData(private val paymethod: p_2, val version: String? = null) {
        fun b(): p_2 = paymethod
    }
}
