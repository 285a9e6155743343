/*
 * Data class, so equality compares all four fields, as identity checks need.
 */
package com.cyrodex.dialer.core

data class UpdateIdentity(
    val applicationId: String,
    val versionCode: Long,
    val certificateSha256: String,
    val sdk: Int,
)
