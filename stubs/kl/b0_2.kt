// Stand-in for the acquiring SDK's money value (billing, not served). Whether the SDK's factory
// takes rubles or kopecks the callers don't tell; the stand-in keeps the number as given, in the
// unit of the order options' amount (MainActivity shows it as rubles).
package kl

class b0_2 private constructor(val amount: Long) {
    companion object d {
        fun a(amount: Long): b0_2 = b0_2(amount)
    }
}
