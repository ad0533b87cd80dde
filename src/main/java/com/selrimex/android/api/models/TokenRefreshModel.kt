/*
 * Wraps a single non-null success flag, with data-class equality and copy.
 */
package com.selrimex.android.api.models

data class TokenRefreshModel(
    val success:Boolean
)
