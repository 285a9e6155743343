/*
 * Carries one update release's metadata; validate checks it against the configuration and the
 * installed app's identity, throwing IllegalArgumentException at the first failed require.
 */
package com.cyrodex.dialer.core

import kotlin.text.Regex

data class UpdateRelease(
    val schemaVersion: String,
    val releaseId: String,
    val applicationId: String,
    val versionCode: Long,
    val versionName: String,
    val certificateSha256: String,
    val sha256: String,
    val bytes: Long,
    val objectEtag: String,
    val minimumAndroidSdk: Int,
    val verified: Boolean,
    val downloadPath: String,
    val installation: String,
) {
    fun validate(config: UpdateConfiguration, identity: UpdateIdentity) {
        require(schemaVersion == "1" && verified && releaseId == config.releaseId)
        // Same app and signing certificate, strictly newer version, capped at 2^53 − 1.
        require(applicationId == identity.applicationId && certificateSha256 == identity.certificateSha256 &&
            versionCode > identity.versionCode && versionCode <= 9_007_199_254_740_991L)
        require(versionName.matches(Regex("[A-Za-z0-9.+-]{1,64}")) && sha256.matches(Regex("[a-f0-9]{64}")) &&
            certificateSha256.matches(Regex("[a-f0-9]{64}")))
        // Size 1 byte to 200 MiB; minimum SDK 29 or higher and not above identity.sdk.
        require(bytes in 1..(200L * 1_048_576L) && minimumAndroidSdk in 29..99 && minimumAndroidSdk <= identity.sdk &&
            objectEtag.matches(Regex("[A-Za-z0-9-]{1,128}")))
        // Download path must equal the configured "download" path.
        require(downloadPath == config.path("download") && installation == "requires_android_confirmation")
    }
}
