/*
 * Tests the app-update path in two layers. UpdateProtocol is checked alone: parsing a strict
 * manifest, validating the release against the configuration and the installed identity, mapping
 * HTTP codes to user messages, checking download headers, and copying a stream while verifying its
 * size and hash. UpdateController is then driven through a fake UpdateBackend inside runTest.
 * There, check and download start work that runs only on advanceUntilIdle, so the tests read the
 * phase and message between those steps.
 */
package com.cyrodex.dialer.core

import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.net.SocketTimeoutException
import java.security.MessageDigest
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceUntilIdle
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * 70,000 repeatable bytes; their SHA-256 hex is what every valid manifest and download must match.
 */
private val payload = ByteArray(70_000) { (it % 251).toByte() }
private val payloadHash = UpdateProtocol.hex(MessageDigest.getInstance("SHA-256").digest(payload))
/**
 * The installed app is version 41 with the same certificate hash as the manifest, so the
 * manifest's version 42 is an upgrade.
 */
private val installed = UpdateIdentity("com.cyrodex.dialer", 41, "c".repeat(64), 35)
private val config = UpdateConfiguration("https://updates.example", "stable")

/**
 * Builds a valid manifest where each change overrides or adds a field by name. Values are raw JSON
 * text, so a test can supply a wrong type, a leading zero or an extra key.
 */
private fun manifestJson(vararg changes: Pair<String, String>): String {
    val fields = linkedMapOf(
        "schemaVersion" to "\"1\"", "releaseId" to "\"stable\"", "applicationId" to "\"com.cyrodex.dialer\"",
        "versionCode" to "42", "versionName" to "\"1.4.2\"", "certificateSha256" to "\"${"c".repeat(64)}\"",
        "sha256" to "\"$payloadHash\"", "bytes" to "${payload.size}", "objectEtag" to "\"etag-42\"", "minimumAndroidSdk" to "29",
        "verified" to "true", "downloadPath" to "\"/v1/releases/stable/download\"", "installation" to "\"requires_android_confirmation\"",
    )
    fields.putAll(changes)
    return fields.entries.joinToString(",", "{", "}") { "\"${it.key}\": ${it.value}" }
}

class UpdateProtocolTest {
    @Test fun aManifestParsesIntoItsRelease() {
        val release = UpdateProtocol.parseManifest(manifestJson())
        assertEquals(listOf(42L, "1.4.2", payload.size.toLong(), payloadHash), release.run { listOf(versionCode, versionName, bytes, sha256) })
        release.validate(config, installed)
    }

    @Test fun malformedOrIncompleteManifestsAreRefused() {
        // Refused in order: an unknown field, a missing verified flag, a duplicated bytes key, a
        // minimumAndroidSdk of 28 instead of 29, a leading-zero number, a quoted number, trailing
        // text after the object, and a body of more than 20,480 characters.
        val bad = listOf(
            manifestJson("extra" to "1"), manifestJson().replace("\"verified\": true,", ""), manifestJson().replace("{", "{\"bytes\": 1,"),
            manifestJson("minimumAndroidSdk" to "28"), manifestJson("versionCode" to "042"), manifestJson("versionCode" to "\"42\""),
            manifestJson() + "x", "{\"a\": \"" + "z".repeat(20_480) + "\"}",
        )
        // Any exception type counts; the first 60 characters of the body identify the case that
        // failed.
        bad.forEach { body -> assertThrows(body.take(60), Exception::class.java) { UpdateProtocol.parseManifest(body) } }
        val older = UpdateProtocol.parseManifest(manifestJson("versionCode" to "41"))
        // Parsing accepts version 41, but validate refuses it because it does not exceed the
        // installed 41.
        assertThrows(IllegalArgumentException::class.java) { older.validate(config, installed) }
    }

    @Test fun onlyStatus200Passes() {
        UpdateProtocol.status(200)
        // 401 and 302 share the sign-in message, each other code has its own, and 500 gets the
        // general unavailable message.
        val messages = listOf(401, 302, 403, 409, 429, 500).map { code -> assertThrows(UpdateFailure::class.java) { UpdateProtocol.status(code) }.userMessage }
        assertEquals(listOf("Sign in is required for updates", "Sign in is required for updates", "Update access is unavailable",
            "This update is not available for this app", "Please try again later", "Updates are unavailable. Try again later."), messages)
    }

    @Test fun downloadsMustMatchTheirRelease() {
        val release = UpdateProtocol.parseManifest(manifestJson())
        val type = "application/vnd.android.package-archive; charset=binary"
        // Passes with a content type carrying parameters, the exact length, the quoted ETag and
        // the hash; an unquoted ETag or another content type is refused.
        UpdateProtocol.downloadHeaders(type, release.bytes, "\"etag-42\"", payloadHash, release)
        assertThrows(IllegalArgumentException::class.java) { UpdateProtocol.downloadHeaders(type, release.bytes, "etag-42", payloadHash, release) }
        assertThrows(IllegalArgumentException::class.java) { UpdateProtocol.downloadHeaders("text/html", release.bytes, "\"etag-42\"", payloadHash, release) }
        val file = File.createTempFile("update-", ".apk")
        val seen = mutableListOf<Long>()
        // The fourth argument is called during the copy and stops it by throwing, while progress
        // receives running byte counts that end at the full length.
        UpdateProtocol.copyVerified(ByteArrayInputStream(payload), file, release, {}, { seen += it })
        assertTrue(file.readBytes().contentEquals(payload) && seen.last() == release.bytes)
        // A short, a long or a stopped stream leaves no file behind.
        val failures = listOf(payload.copyOf(60_000) to {}, payload + 1 to {}, payload to { error("call started") })
        failures.forEach { (bytes, active) ->
            assertThrows(Exception::class.java) { UpdateProtocol.copyVerified(ByteArrayInputStream(bytes), file, release, active, {}) }
            assertFalse(file.exists())
        }
    }
}

class UpdateControllerTest {
    /**
     * answer supplies the manifest body or throws, verifier can make verify throw, and discard
     * records each file before deleting it.
     */
    private class Backend(val answer: () -> String = { manifestJson() }, val verifier: () -> Unit = {}) : UpdateBackend {
        val discarded = mutableListOf<File>()
        override suspend fun identity() = installed
        override suspend fun manifest(config: UpdateConfiguration, identity: UpdateIdentity) = UpdateProtocol.parseManifest(answer())
        override suspend fun download(config: UpdateConfiguration, identity: UpdateIdentity, release: UpdateRelease, progress: (Long) -> Unit) =
            File.createTempFile("update-", ".apk").also { UpdateProtocol.copyVerified(ByteArrayInputStream(payload), it, release, {}, progress) }
        override suspend fun verify(file: File, release: UpdateRelease, identity: UpdateIdentity) = verifier()
        override fun discard(file: File) { discarded += file; file.delete() }
    }

    /**
     * The controller runs its work in the test scope; call reports whether a phone call is active
     * and defaults to none.
     */
    private fun TestScope.newController(backend: Backend, call: () -> Boolean = { false }) = UpdateController(this, backend, config, call)
    private val UpdateController.shown get() = state.value.let { it.phase to it.message }

    @Test fun checkThenDownloadReachesReady() = runTest {
        val backend = Backend()
        val controller = newController(backend)
        val phases = mutableListOf(controller.state.value.phase)
        // check sets CHECKING at once, and the backend is reached only when the scheduler runs.
        controller.check(); phases += controller.state.value.phase
        advanceUntilIdle(); phases += controller.state.value.phase
        assertEquals(listOf(UpdatePhase.IDLE, UpdatePhase.CHECKING, UpdatePhase.AVAILABLE), phases)
        controller.download(); advanceUntilIdle()
        val ready = controller.state.value
        assertEquals(UpdatePhase.READY to payload.size.toLong(), ready.phase to ready.downloadedBytes)
        assertTrue(ready.ready!!.file.readBytes().contentEquals(payload))
        // A new check replaces the downloaded file.
        controller.check()
        assertEquals(listOf(ready.ready!!.file), backend.discarded)
    }

    @Test fun withoutConfigurationUpdatesAreNotAvailable() = runTest {
        // With a null configuration, both check and download end in NOT_CONFIGURED.
        val controller = UpdateController(this, Backend(), null)
        controller.check(); controller.download()
        assertEquals(UpdatePhase.NOT_CONFIGURED to "Updates are not available yet", controller.shown)
    }

    @Test fun failuresBecomeErrorMessages() = runTest {
        // A thrown UpdateFailure keeps its own message, and an older manifest becomes "invalid".
        // SocketTimeoutException is itself an IOException, so the controller has to single it out
        // before the general network case.
        val cases = listOf<Pair<() -> String, String>>(
            { throw UpdateFailure("Please try again later") } to "Please try again later",
            { manifestJson("versionCode" to "40") } to "Update is invalid. Check for updates again.",
            { throw SocketTimeoutException() } to "Update timed out",
            { throw IOException() } to "Update network failed",
        )
        cases.forEach { (answer, message) ->
            val controller = newController(Backend(answer)).apply { check() }
            advanceUntilIdle()
            assertEquals(UpdatePhase.ERROR to message, controller.shown)
        }
        // A verify failure after a full download ends in the generic message, and the downloaded
        // file is discarded and gone from disk.
        val backend = Backend(verifier = { error("signature") })
        val controller = newController(backend)
        controller.check(); advanceUntilIdle(); controller.download(); advanceUntilIdle()
        assertEquals(UpdatePhase.ERROR to "Update failed", controller.shown)
        assertFalse(backend.discarded.single().exists())
    }

    @Test fun callsBlockDownloadsAndCancelledDownloadsRetry() = runTest {
        var call = true
        val controller = newController(Backend()) { call }
        controller.check(); advanceUntilIdle()
        controller.download()
        // A download is refused while call returns true.
        assertEquals(UpdatePhase.ERROR to "Finish your call before downloading", controller.shown)
        call = false
        // A cancel right after download, before the scheduler runs, leaves the state CANCELLED.
        controller.download(); controller.cancel()
        assertEquals(UpdatePhase.CANCELLED to "Update cancelled", controller.shown)
        // retry repeats the download and reaches READY once the call has ended.
        controller.retry(); advanceUntilIdle()
        assertEquals(UpdatePhase.READY, controller.state.value.phase)
    }
}
