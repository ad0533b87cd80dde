/*
 * Bundles the eight values of one payment; data class equality compares all of them.
 */
package com.selrimex.peldalor.android.helpers

data class PayData(
    val login: String,
    val key: String,
    val payId: Long,
    val orderId: String,
    val amount: Long,
    val clientId: String,
    val email: String,
    val onSuccessAction: String
)
