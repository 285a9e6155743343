/*
 * Fetches a release manifest and downloads an update archive over HTTP, with caps on size, time
 * and the content type of each response. Both requests go through open, which checks the token and
 * identity and puts them in the request. A download is written to a temp file in a cache
 * subdirectory, and its canonical path is added to owned. verify and discard act only on files in
 * that set that sit directly in that directory, so the expected order is download, then verify,
 * then discard.
 */
package com.cyrodex.dialer.updates

import android.content.Context
import com.cyrodex.dialer.core.UpdateBackend
import com.cyrodex.dialer.core.UpdateConfiguration
import com.cyrodex.dialer.core.UpdateIdentity
import com.cyrodex.dialer.core.UpdateProtocol
import com.cyrodex.dialer.core.UpdateRelease
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.net.URLEncoder
import java.util.Collections
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

internal class AndroidUpdateBackend(
    context: Context,
    private val tokenProvider: suspend () -> String?,
    private val identityProvider: suspend () -> UpdateIdentity,
    private val archiveVerifier: suspend (File, UpdateRelease, UpdateIdentity) -> Unit,
    private val isCallActive: () -> Boolean,
) : UpdateBackend {
    /**
     * verify and discard compare a file's canonical parent against this directory.
     */
    private val directory = File(context.cacheDir, "updates")
    // Canonical paths of temp files created here; only these may be verified or deleted.
    private val owned = Collections.synchronizedSet(mutableSetOf<String>())
    override suspend fun identity(): UpdateIdentity = identityProvider()

    private suspend fun open(
        config: UpdateConfiguration,
        identity: UpdateIdentity,
        kind: String,
    ): HttpURLConnection {
        // A null token becomes a fixed placeholder; rejecting CR and LF keeps the header value on
        // one line.
        val token = tokenProvider() ?: "public-access"
        require(token.length in 1..8192 && token.none { it == '\r' || it == '\n' })
        // Both checks fail with IllegalArgumentException before any connection opens; the
        // certificate must be exactly 64 lowercase hex characters.
        require(identity.versionCode in 1..9_999_999_999L && identity.certificateSha256.matches(Regex("[a-f0-9]{64}")))
        // Only applicationId needs encoding, since the other two values were just limited to
        // digits and hex.
        val query = "installedVersionCode=${identity.versionCode}&applicationId=${identity.applicationId.encode()}&certificateSha256=${identity.certificateSha256}"
        val url = URI(config.origin).resolve("${config.path(kind)}?$query").toURL()
        return (url.openConnection() as HttpURLConnection).apply {
            // A 3xx response reaches UpdateProtocol.status as its own code rather than being
            // followed.
            instanceFollowRedirects = false
            requestMethod = "GET"
            connectTimeout = 5_000
            readTimeout = 5_000
            useCaches = false
            setRequestProperty("Cf-Access-Jwt-Assertion", token)
            setRequestProperty("Accept", if (kind == "manifest") "application/json" else "application/vnd.android.package-archive")
            // Asking for an unencoded body keeps the counted bytes equal to the bytes sent.
            setRequestProperty("Accept-Encoding", "identity")
        }
    }

    private fun String.encode(): String = URLEncoder.encode(this, "UTF-8")
    override suspend fun manifest(config: UpdateConfiguration, identity: UpdateIdentity): UpdateRelease = withContext(Dispatchers.IO) {
        val connection = open(config, identity, "manifest")
        try {
            UpdateProtocol.status(connection.responseCode)
            // Parameters and case are ignored, so "Application/JSON; charset=utf-8" passes.
            require(connection.contentType?.substringBefore(';')?.trim()?.lowercase() == "application/json")
            // An unknown length is -1 and passes here, so the read loop also enforces the
            // 20,480-byte cap.
            require(connection.contentLengthLong <= 20_480)
            val startNs = System.nanoTime(); val output = ByteArrayOutputStream()
            connection.inputStream.use { input -> val buffer = ByteArray(4096); while (true) {
                // Each chunk checks for cancellation and a 30-second overall deadline.
                coroutineContext.ensureActive(); require(System.nanoTime() - startNs <= 30_000_000_000L)
                val read = input.read(buffer); if (read < 0) break
                // For example, 18,000 bytes already held plus a 4,096-byte read exceeds the cap
                // and fails.
                require(output.size() + read <= 20_480); output.write(buffer, 0, read)
            } }
            coroutineContext.ensureActive(); UpdateProtocol.parseManifest(String(output.toByteArray(), Charsets.UTF_8))
        } finally { connection.disconnect() }
    }

    override suspend fun download(
        config: UpdateConfiguration,
        identity: UpdateIdentity,
        release: UpdateRelease,
        progress: (Long) -> Unit,
    ): File {
        // Declared outside withContext so the outer catch can still discard the file if creation
        // succeeded but a later step threw. A second discard does nothing because owned.remove
        // returns false.
        var file: File? = null
        return try {
            withContext(Dispatchers.IO) {
                // Downloads are refused during a call, and the copy callback checks this again for
                // each chunk.
                check(!isCallActive())
                require(directory.isDirectory || directory.mkdirs())
                // For example, a 50 MB release needs more than 82 MB free.
                require(directory.usableSpace > release.bytes + 32L * 1024 * 1024)
                file = File.createTempFile("update-", ".apk", directory)
                val createdFile = file!!
                // Registering before connecting lets discard delete the file if open fails.
                owned += createdFile.canonicalPath
                val connection = try { open(config, identity, "download") } catch (error: Throwable) { discard(createdFile); throw error }
                try {
                    UpdateProtocol.status(connection.responseCode)
                    UpdateProtocol.downloadHeaders(connection.contentType, connection.contentLengthLong, connection.getHeaderField("ETag"), connection.getHeaderField("x-release-sha256"), release)
                    // The callback checks for cancellation, an active call and a 300-second
                    // deadline.
                    val callerContext = coroutineContext; val startNs = System.nanoTime()
                    connection.inputStream.use { input ->
                        UpdateProtocol.copyVerified(input, createdFile, release, { callerContext.ensureActive(); check(!isCallActive()); require(System.nanoTime() - startNs <= 300_000_000_000L) }, progress)
                    }
                    callerContext.ensureActive()
                } catch (error: Throwable) { connection.disconnect(); discard(createdFile); throw error }
                // Disconnects on success; the failure path disconnected inside the catch.
                connection.disconnect()
                createdFile
            }
        } catch (error: Throwable) { file?.let(::discard); throw error }
    }

    override suspend fun verify(file: File, release: UpdateRelease, identity: UpdateIdentity) {
        // Rejects files not created by download, or ones already discarded.
        require(file.canonicalPath in owned && file.canonicalFile.parentFile == directory.canonicalFile)
        archiveVerifier(file, release, identity)
    }

    override fun discard(file: File) {
        val path = file.canonicalPath
        // Deletion needs both set membership and the direct parent, so repeated calls are
        // harmless.
        if (owned.remove(path) && file.canonicalFile.parentFile == directory.canonicalFile) file.delete()
    }
}
