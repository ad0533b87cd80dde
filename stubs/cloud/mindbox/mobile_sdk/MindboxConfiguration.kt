// Stand-in for the Mindbox marketing SDK's configuration (not served): kept as built, sent nowhere.
// The two Boolean switches are customer settings whose meaning the callers don't tell; they keep
// their setters' names.
package cloud.mindbox.mobile_sdk

import android.content.Context

class MindboxConfiguration private constructor(
    val domain: String,
    val endpointId: String,
    val m: Boolean,
    val n: Boolean
) {
    class Builder(context: Context, private val domain: String, private val endpointId: String) {
        private var m = false
        private var n = false

        fun m(value: Boolean): Builder {
            m = value
            return this
        }

        fun n(value: Boolean): Builder {
            n = value
            return this
        }

        /** Builds the configuration. */
        fun a(): MindboxConfiguration = MindboxConfiguration(domain, endpointId, m, n)
    }
}
