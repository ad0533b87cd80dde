/*
 * Wraps one VersionAppModel under the app field, nothing else.
 */
package com.selrimex.peldalor.android.api.models

data class VersionModel(
    val app: VersionAppModel
)
