/*
 * Groups an update archive's application id, version, minimum SDK and certificate digest.
 */
package com.cyrodex.dialer.core

data class UpdateArchiveIdentity(
    val applicationId: String,
    val versionCode: Long,
    val versionName: String,
    val minimumSdk: Int,
    val certificateSha256: String,
)
