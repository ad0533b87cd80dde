/*
 * Wraps a single non-null success flag as an immutable data value.
 */
package com.selrimex.android.api.models

data class PushOpenModel(
    val success:Boolean
)
