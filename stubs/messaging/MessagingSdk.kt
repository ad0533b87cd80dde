// Stand-in for the Mindbox marketing SDK (not served): nothing is sent anywhere; what the SDK would
// send (operations, push clicks) is kept in memory so that a test can see it.
package messaging

import android.content.Context
import android.content.Intent
import cloud.mindbox.mindbox_firebase.b_2
import cloud.mindbox.mobile_sdk.MindboxConfiguration
import cloud.mindbox.mobile_sdk.models.operation.request.j_2
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

object MessagingSdk {

    class Operation(val name: String, val body: j_2)

    class PushClick(val uniqKey: String, val buttonUniqKey: String?)

    /** The device uuid: one per process. */
    val deviceUuid: String by lazy { UUID.randomUUID().toString() }

    @Volatile
    var configuration: MindboxConfiguration? = null
        private set

    @Volatile
    var pushServices: List<b_2> = emptyList()
        private set

    /** The operations the SDK would send, oldest first. */
    val pendingOperations: MutableList<Operation> = CopyOnWriteArrayList()

    /** The push clicks the SDK would report, oldest first. */
    val clickedPushes: MutableList<PushClick> = CopyOnWriteArrayList()

    fun init(context: Context, configuration: MindboxConfiguration, pushServices: List<b_2>) {
        this.configuration = configuration
        this.pushServices = pushServices
    }

    /** Calls back at once with the device uuid. */
    fun subscribeDeviceUuid(subscription: (String) -> Unit) {
        subscription(deviceUuid)
    }

    fun executeAsyncOperation(context: Context, operationSystemName: String, operationBody: j_2) {
        pendingOperations.add(Operation(operationSystemName, operationBody))
    }

    fun onPushClicked(context: Context, uniqKey: String, buttonUniqKey: String?) {
        clickedPushes.add(PushClick(uniqKey, buttonUniqKey))
    }

    /**
     * The SDK reads here the click extras of the notifications it shows itself; the stand-in shows
     * none, so there is nothing to read.
     */
    fun onNewIntent(intent: Intent?) {
    }
}
