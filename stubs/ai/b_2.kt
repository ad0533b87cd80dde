// Stand-in for the acquiring SDK's screen states (billing, not served): which payment window to
// open; i0_2 pays the existing payment [paymentId] with a card.
package ai

open class b_2

class i0_2(val paymentId: Long) : b_2()
