// Stand-in for the acquiring SDK's Yandex Pay helpers (billing, not served): whether a terminal
// offers Yandex Pay, and the data the Yandex Pay button needs (c_2; the stand-in's button needs
// none).
package zi

import zk.p_2
import zk.t_2

object b_2 {
    /** True if [terminalInfo] offers Yandex Pay. */
    fun a(terminalInfo: t_2): Boolean = terminalInfo.b().any { it.b() == p_2.YandexPay }

    /** The Yandex Pay button's data, or null if [terminalInfo] doesn't offer Yandex Pay. */
    fun c(terminalInfo: t_2): c_2? = if (a(terminalInfo)) c_2() else null
}

class c_2
