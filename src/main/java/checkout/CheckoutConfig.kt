/*
 * An immutable holder that keeps checkout options, data and an optional label together.
 */
package checkout

import vi.a0_2
import yi.b_2

class CheckoutConfig(
    val options: b_2,
    val data: a0_2,
    val label: String?
)
