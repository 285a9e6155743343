/*
 * Reads the running app's package identity and checks a downloaded APK against it before handing
 * the file to the system package installer. verifyArchive confines the file to the cache updates
 * directory and hashes it. It then verifies the APK signature with apksig for the device's SDK
 * level, reads the archive's package metadata, and passes everything to
 * UpdateInstallPolicy.requireVerified. install repeats the identity, call and activity checks,
 * then either opens the unknown-sources settings screen or launches a FileProvider URI. It returns
 * a user-facing message, or null once the installer is launched.
 */
package com.cyrodex.dialer.updates

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import com.android.apksig.ApkVerifier
import com.cyrodex.dialer.core.UpdateArchiveIdentity
import com.cyrodex.dialer.core.UpdateIdentity
import com.cyrodex.dialer.core.UpdateInstallPolicy
import com.cyrodex.dialer.core.UpdateProtocol
import com.cyrodex.dialer.core.UpdateReady
import com.cyrodex.dialer.core.UpdateRelease
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

class UpdateInstaller(private val context: Context) {
    // SHA-256 of the single signing certificate, hex-encoded.
    private fun signer(info: PackageInfo): String = info.signingInfo
        ?.apkContentsSigners
        ?.let { signers ->
            check(signers.size == 1)
            // More than one signer fails the check; a missing signingInfo or signer list reaches
            // error() instead.
            UpdateProtocol.hex(MessageDigest.getInstance("SHA-256").digest(signers.single().toByteArray()))
        } ?: error("Update identity unavailable")

    /**
     * GET_SIGNING_CERTIFICATES is what fills signingInfo for signer().
     */
    fun identity(): UpdateIdentity = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
        .let { UpdateIdentity(it.packageName, it.longVersionCode, signer(it), Build.VERSION.SDK_INT) }

    // Only plain .apk files directly inside the cache "updates" directory are accepted.
    private fun owned(file: File): File {
        val updates = File(context.cacheDir, "updates").canonicalFile
        // Canonical paths resolve symlinks and ".." segments, so updates/../x.apk or a link out of
        // the directory fails the parent test.
        val resolved = file.canonicalFile
        check(resolved.parentFile == updates && resolved.isFile && !resolved.name.startsWith("."))
        // Only letters, digits, dot, underscore and hyphen are allowed: app-2.apk passes, app
        // 2.apk fails.
        check(Regex("[A-Za-z0-9._-]+\\.apk").matches(resolved.name))
        return resolved
    }

    suspend fun verifyArchive(file: File, release: UpdateRelease, expected: UpdateIdentity) = withContext(Dispatchers.IO) {
        val apk = owned(file)
        val identity = identity()
        // Fails at once if the app was updated or re-signed since expected was captured.
        check(identity == expected)
        val archiveDigest = MessageDigest.getInstance("SHA-256")
        val buffer = ByteArray(32 * 1024)
        apk.inputStream().use {
            while (true) {
                // Checked every 32 KiB chunk so cancellation stops hashing a large file promptly;
                // a zero-byte read is skipped, not treated as end of stream.
                coroutineContext.ensureActive()
                val read = it.read(buffer)
                if (read < 0) break
                if (read > 0) archiveDigest.update(buffer, 0, read)
            }
        }
        // Min and max are both the device SDK, so only the signature schemes this platform version
        // checks must verify.
        val verification = ApkVerifier.Builder(apk)
            .setMinCheckedPlatformVersion(identity.sdk)
            .setMaxCheckedPlatformVersion(identity.sdk)
            .build()
            .verify()
        check(verification.isVerified && verification.signerCertificates.size == 1)
        // This digest of the apksig certificate and signer(info) from the package manager are both
        // passed to the policy.
        val signerSha256 = UpdateProtocol.hex(MessageDigest.getInstance("SHA-256").digest(verification.signerCertificates.single().encoded))
        val info = context.packageManager.getPackageArchiveInfo(apk.path, PackageManager.GET_SIGNING_CERTIFICATES)
            ?: error("Update file unavailable")
        val applicationInfo = info.applicationInfo ?: error("Update unavailable")
        UpdateInstallPolicy.requireVerified(
            release = release,
            installed = identity,
            archive = UpdateArchiveIdentity(info.packageName, info.longVersionCode, info.versionName.orEmpty(), applicationInfo.minSdkVersion, signer(info)),
            actualBytes = apk.length(),
            actualHash = UpdateProtocol.hex(archiveDigest.digest()),
            cryptographicSigner = signerSha256,
            callActive = false,
        )
        // Re-read after the slow hashing and verification so an identity change during them still
        // fails.
        check(identity() == expected)
    }

    suspend fun install(activity: Activity, ready: UpdateReady, isCallActive: () -> Boolean): String? {
        try {
            check(!activity.isFinishing && !activity.isDestroyed && !isCallActive())
            val identity = identity()
            verifyArchive(ready.file, ready.release, identity)
            // Cancellation during verifyArchive is confirmed here before any activity is started.
            currentCoroutineContext().ensureActive()
            check(identity() == identity && !isCallActive() && !activity.isFinishing && !activity.isDestroyed)
            if (!context.packageManager.canRequestPackageInstalls()) {
                activity.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}")))
                return "Allow updates, then tap Install again"
            }
            // owned runs again so the URI is built from the canonical file.
            val uri = FileProvider.getUriForFile(context, "${context.packageName}.updates", owned(ready.file))
            val intent = Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // Pin the installer to a deterministic handler, the first system app by package name.
            context.packageManager.queryIntentActivities(intent, PackageManager.MATCH_SYSTEM_ONLY)
                .sortedBy { it.activityInfo.packageName }
                .firstOrNull()
                ?.activityInfo
                ?.let { intent.setClassName(it.packageName, it.name) }
            // Final check just before launch, after the intent query.
            check(!isCallActive() && identity() == identity)
            activity.startActivity(intent)
            return null
        } catch (error: CancellationException) {
            // Rethrown so cancellation still reaches the caller's coroutine instead of becoming a
            // message.
            throw error
        } catch (error: Exception) {
            // Every other failure, including failed checks, becomes one of two messages, picked by
            // the call state at catch time.
            return if (isCallActive()) "Finish your call before installing" else "Unable to install this update"
        }
    }
}
