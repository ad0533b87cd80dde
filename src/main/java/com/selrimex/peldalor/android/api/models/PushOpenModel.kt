/*
 * Holds a single success flag in an immutable data class.
 */
package com.selrimex.peldalor.android.api.models

data class PushOpenModel (
    val success: Boolean,
)
