// Stand-in for the Mindbox marketing SDK's customer in an operation body (not served): kept as
// given; the callers only fill the ninth part, the mobile phone.
package cloud.mindbox.mobile_sdk.models.operation.request

class e_2(
    val a: Any?,
    val b: Any?,
    val c: Any?,
    val d: Any?,
    val e: Any?,
    val f: Any?,
    val g: Any?,
    val h: Any?,
    val mobilePhone: String?
)
