/*
 * Decides whether a downloaded update may be installed: requireVerified compares the manifest, the
 * installed app, the archive's own metadata, the measured size and hash, and the signer against
 * each other. It throws IllegalStateException at the first failed check.
 */
package com.cyrodex.dialer.core

object UpdateInstallPolicy {
    fun requireVerified(
        release: UpdateRelease,
        installed: UpdateIdentity,
        archive: UpdateArchiveIdentity,
        actualBytes: Long,
        actualHash: String,
        cryptographicSigner: String,
        callActive: Boolean,
    ) {
        check(!callActive)
        // Passes only for a verified release whose installation value is exactly
        // "requires_android_confirmation".
        check(release.verified && release.installation == "requires_android_confirmation")
        check(
            release.applicationId == installed.applicationId &&
                archive.applicationId == installed.applicationId
        )
        check(
            release.versionCode > installed.versionCode &&
                archive.versionCode == release.versionCode &&
                archive.versionName == release.versionName
        )
        check(
            release.minimumAndroidSdk <= installed.sdk &&
                archive.minimumSdk == release.minimumAndroidSdk
        )
        // The manifest, archive and cryptographic signer must all name the installed certificate.
        check(
            release.certificateSha256 == installed.certificateSha256 &&
                archive.certificateSha256 == installed.certificateSha256 &&
                cryptographicSigner == installed.certificateSha256
        )
        // The hash must be 64 lowercase hex characters, as UpdateProtocol.hex produces, and the
        // size must be 1 to 209,715,200 bytes, the same cap copyVerified enforces.
        check(
            actualHash.matches(Regex("[a-f0-9]{64}")) &&
                actualHash == release.sha256 &&
                actualBytes == release.bytes &&
                actualBytes in 1L..209_715_200L
        )
    }
}
