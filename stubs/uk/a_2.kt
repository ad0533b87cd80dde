// Stand-in for the acquiring SDK's T-Pay version lookup (billing, not served).
package uk

import zk.p_2
import zk.t_2

object a_2 {
    /** The version of the terminal's T-Pay method, or null if it has none. */
    fun a(terminalInfo: t_2): String? =
        terminalInfo.b().firstOrNull { it.b() == p_2.TinkoffPay }?.version
}
