// Stand-in for the acquiring SDK's feature options (billing, not served): kept as set, read by
// nothing here. What the SDK does with the m(Boolean) switch the callers don't tell.
package xi

import vi.e_2

class c_2 {
    var switchM: Boolean = false
    var darkThemeMode: e_2? = null
    var localizationSource: xh.b_2? = null

    fun m(switchM: Boolean) {
        this.switchM = switchM
    }

    fun G(localizationSource: xh.b_2) {
        this.localizationSource = localizationSource
    }

    fun k(darkThemeMode: e_2) {
        this.darkThemeMode = darkThemeMode
    }
}
