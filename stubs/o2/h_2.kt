// Stand-in for the Mindbox marketing SDK's entry object (not served), under the obfuscated name
// App uses: the same object as messaging.MessagingSdk, to which it hands everything on.
package o2

import android.content.Context
import cloud.mindbox.mindbox_firebase.b_2
import cloud.mindbox.mobile_sdk.MindboxConfiguration
import messaging.MessagingSdk

class h_2 private constructor() {
    object a_5 {
        /** Initialises the SDK. */
        fun P(context: Context, configuration: MindboxConfiguration, pushServices: List<b_2>) {
            MessagingSdk.init(context, configuration, pushServices)
        }

        /** Subscribes to the device uuid. */
        fun f0(subscription: (String) -> Unit) {
            MessagingSdk.subscribeDeviceUuid(subscription)
        }
    }
}
