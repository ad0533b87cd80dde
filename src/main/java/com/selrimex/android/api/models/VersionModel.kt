/*
 * Nests one VersionAppModel under the property app, its only field.
 */
package com.selrimex.android.api.models

data class VersionModel(
    val app:VersionAppModel
)
