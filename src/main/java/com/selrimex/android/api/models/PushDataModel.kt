/*
 * Pairs a required type string with a nullable URL as an immutable value.
 */
package com.selrimex.android.api.models

data class PushDataModel(
    val type:String,
    val url: String?
)
