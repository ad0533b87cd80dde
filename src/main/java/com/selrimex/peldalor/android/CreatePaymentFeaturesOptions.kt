/*
 * Singleton lambda that passes true to m and DISABLED to k on the features options it is given.
 */
package com.selrimex.peldalor.android

import vi.e_2
import xi.c_2

object CreatePaymentFeaturesOptions :
    Function1<c_2, Unit> {
    override fun invoke(featuresOptions: c_2) {
        featuresOptions.m(true)
        featuresOptions.k(e_2.DISABLED)
    }
}
