/*
 * Holds two integer versions, current and critical, under snake_case property names.
 */
package com.selrimex.android.api.models

data class VersionAppModel(
    val current_version:Int,
    val critical_version:Int
)
