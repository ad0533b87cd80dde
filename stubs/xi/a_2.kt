// Stand-in for the acquiring SDK's customer options (billing, not served): MainActivity sets the
// readable properties, the dead helpers the obfuscated setters.
package xi

class a_2 {
    var customerKey: String = ""
    var email: String = ""
    var checkType: String? = null

    fun j(customerKey: String) {
        this.customerKey = customerKey
    }

    fun k(email: String) {
        this.email = email
    }

    fun i(checkType: String) {
        this.checkType = checkType
    }
}
