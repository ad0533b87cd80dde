// Stand-in for the acquiring SDK's Google Pay pay source (billing, not served): the token Google
// Pay gave for one payment.
package ei

class d_2(val token: String)
