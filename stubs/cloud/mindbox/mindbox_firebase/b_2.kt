// Stand-in for the Mindbox marketing SDK's Firebase push service (not served): only names the push
// service in the list App gives to the SDK's init; it fetches no token and sends nothing.
package cloud.mindbox.mindbox_firebase

class b_2 private constructor() {
    companion object {
        /** The Firebase push service. */
        @JvmField
        val a_5 = b_2()
    }
}
