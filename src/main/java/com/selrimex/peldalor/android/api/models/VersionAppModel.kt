/*
 * Pairs two integer fields, current_version and critical_version, with no checks.
 */
package com.selrimex.peldalor.android.api.models

data class VersionAppModel(
    val current_version: Int,
    val critical_version: Int
)
