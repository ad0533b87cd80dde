// Stand-in for the Mindbox marketing SDK's operation body (not served): kept as given; the callers
// only fill the fifth part, the customer.
package cloud.mindbox.mobile_sdk.models.operation.request

class j_2(
    val a: Any?,
    val b: Any?,
    val c: Any?,
    val d: Any?,
    val customer: e_2?
)
