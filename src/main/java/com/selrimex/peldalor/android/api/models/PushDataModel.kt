/*
 * Carries a type string and an optional, nullable url string.
 */
package com.selrimex.peldalor.android.api.models

data class PushDataModel(
    val type: String,
    val url: String?
)
