// Stand-in for the acquiring SDK's global settings (billing, not served): App switches one flag
// on; it is kept and changes nothing here.
package ni

class a_2 private constructor() {
    companion object c {
        var flag: Boolean = false

        fun i(flag: Boolean) {
            this.flag = flag
        }
    }
}
