/*
 * Covers on-device storage under Robolectric shadows. SecretStore seals secrets into files,
 * UsbProvisioning accepts an envelope encrypted to the key it published, LocalRecordings plays,
 * checks and shares recordings, and VoicemailDraftStore checks MP3 greetings by length. Most
 * checks read back through a fresh store or the file system, so only what reached disk counts.
 */
package com.cyrodex.dialer.media

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.cyrodex.dialer.TestHarness
import com.cyrodex.dialer.security.SecretStore
import com.cyrodex.dialer.security.UsbProvisioning
import com.cyrodex.dialer.voicemail.VoicemailDraftStore
import java.io.ByteArrayInputStream
import java.io.File
import java.security.KeyFactory
import java.security.spec.MGF1ParameterSpec
import java.security.spec.X509EncodedKeySpec
import java.time.Duration
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class DeviceStorageTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Before fun keystore() = TestHarness.install()

    @Test fun secretsAreSealedOnDiskAndReadBackByANewStore() {
        val secret = """{"username":"100","password":"sample"}""".toByteArray()
        SecretStore(app).put("sip-credentials", secret)
        val sealed = File(app.noBackupFilesDir, "device-secrets/sip-credentials").readBytes()
        // ISO-8859-1 maps each byte to one character, so this searches the raw sealed bytes for
        // the plaintext password.
        assertFalse(String(sealed, Charsets.ISO_8859_1).contains("sample"))
        // A new store still opens it, so the secret does not depend on in-memory state.
        assertArrayEquals(secret, SecretStore(app).get("sip-credentials"))
        // The key name is bound to the ciphertext: the same file under another name does not open.
        File(app.noBackupFilesDir, "device-secrets/sync-credentials").writeBytes(sealed)
        assertThrows(Exception::class.java) { SecretStore(app).get("sync-credentials") }
        // After delete a read returns null rather than throwing.
        SecretStore(app).delete("sip-credentials")
        assertNull(SecretStore(app).get("sip-credentials"))
    }

    /** The PC side of a USB import, sealed to the public key begin() published from the keystore. */
    @Test fun usbProvisioningKeyComesFromTheKeystore() {
        val provisioning = UsbProvisioning(app)
        // begin returns the session id and writes ready.json holding the Base64 X.509 public key
        // and its SHA-256.
        val session = provisioning.begin()
        val root = File(app.noBackupFilesDir, "usb-provisioning")
        val ready = JSONObject(File(root, "ready.json").readText())
        val publicKey = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(ready.getString("publicKey"))))
        // A 32-byte AES key and a 12-byte GCM nonce.
        val aes = ByteArray(32) { (it * 7).toByte() }
        val nonce = ByteArray(12) { it.toByte() }
        // OAEP with SHA-256 as the digest and SHA-1 for MGF1; these padding parameters have to
        // match the device's unwrap, or the AES key does not come out.
        val wrap = Cipher.getInstance("RSA/ECB/OAEPPadding").apply { init(Cipher.ENCRYPT_MODE, publicKey, OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT)) }
        // The session id is the GCM additional data, so the ciphertext authenticates only with
        // this session id.
        val seal = Cipher.getInstance("AES/GCM/NoPadding").apply { init(Cipher.ENCRYPT_MODE, SecretKeySpec(aes, "AES"), GCMParameterSpec(128, nonce)); updateAAD(session.toByteArray()) }
        val account = JSONObject().put("sessionId", session).put("autoConnect", false).put("username", "100").put("password", "sample").put("server", "sip.example.test").put("transport", "TLS")
        val encoder = Base64.getEncoder()
        File(root, "envelope.json").writeText(
            JSONObject().put("schemaVersion", "cyrodex.usb-sip.v1").put("sessionId", session).put("publicKeySHA256", ready.getString("publicKeySHA256"))
                .put("wrappedKey", encoder.encodeToString(wrap.doFinal(aes))).put("nonce", encoder.encodeToString(nonce))
                .put("ciphertext", encoder.encodeToString(seal.doFinal(account.toString().toByteArray()))).toString(),
        )
        // Consuming the envelope stores the account; its server is read back from the
        // sip-credentials secret.
        assertTrue(provisioning.consumeIfPresent())
        assertTrue(provisioning.hasAccount())
        assertEquals("sip.example.test", JSONObject(String(SecretStore(app).get("sip-credentials")!!)).getString("server"))
    }

    @Test fun recordingPlaysStopsReportsAndShares() {
        val media = LocalRecordings(app)
        val file = media.createPath().apply { writeBytes(ByteArray(64) { it.toByte() }) }
        // Tells the shadow player that this file lasts 2000 ms with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.path), ShadowMediaPlayer.MediaInfo(2_000, 0))
        // Availability needs the file's actual SHA-256; another digest fails.
        assertTrue(media.isAvailable(file.name, media.sha256(file)))
        assertFalse(media.isAvailable(file.name, "0".repeat(64)))
        var completed = false
        media.play(file.name, { completed = true }, {})
        // Advancing the main looper 500 ms moves playback on, so the position is at least 500.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        val playing = media.playback()
        assertEquals(listOf<Any?>(file.name, 2_000), listOf(playing.fileName, playing.durationMs))
        assertTrue(playing.positionMs >= 500)
        media.stop()
        assertEquals(PlaybackStatus(), media.playback())
        media.play(file.name, { completed = true }, {})
        // 2500 ms passes the 2000 ms duration, so the completion callback runs and the status
        // resets to the default.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2_500))
        assertTrue(completed)
        assertEquals(PlaybackStatus(), media.playback())
        // The share is an ACTION_SEND of audio/wav with a read grant on a content URI under the
        // recordings path.
        val share = media.share(file.name)
        assertEquals(listOf(Intent.ACTION_SEND, "audio/wav"), listOf(share.action, share.type))
        assertTrue(share.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        val uri = share.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("content://com.cyrodex.dialer.updates/recordings/${file.name}", uri.toString())
        // Playing an absent file throws IllegalStateException; resolve refuses a name leading out
        // of the recordings folder.
        assertThrows(IllegalStateException::class.java) { media.play("missing.wav", {}, {}) }
        assertThrows(IllegalArgumentException::class.java) { media.resolve("../device-secrets") }
    }

    /** An ID3v2 tag, then [frames] MPEG-1 Layer III frames of 128 kbit/s at 44.1 kHz (417 bytes, 26.1 ms each). */
    private fun mp3(frames: Int) = byteArrayOf(0x49, 0x44, 0x33, 3, 0, 0, 0, 0, 0, 4, 1, 2, 3, 4) +
        ByteArray(417 * frames).also { for (i in 0 until frames) { it[i * 417] = -1; it[i * 417 + 1] = -5; it[i * 417 + 2] = -112 } }

    @Test fun greetingsAreMp3OfOneToTwoMinutesKeptPerAccount() = runBlocking {
        val store = VoicemailDraftStore(app)
        fun picked(bytes: ByteArray) = Uri.parse("content://test.documents/greeting-${bytes.size}")
            .also { shadowOf(app.contentResolver).registerInputStream(it, ByteArrayInputStream(bytes)) }
        val candidate = store.prepare(picked(mp3(77)), "100@sip.example.test")
        // 77 frames of 1152 samples at 44100 Hz last about 2011.4 ms, reported as 2011.
        assertEquals(2_011L, candidate.durationMs)
        val draft = store.save(candidate, "100@sip.example.test")
        // The draft saved for the account holds the same bytes as the candidate preview;
        // discarding the candidate deletes its preview file.
        assertArrayEquals(store.previewFile(candidate).readBytes(), store.previewFile(draft).readBytes())
        store.discard(candidate)
        assertFalse(store.previewFile(candidate).exists())
        // 20 frames last about 522 ms and 4700 about 122.8 s, both outside the accepted length;
        // the text is not audio at all.
        for (bytes in listOf(mp3(20), mp3(4_700), "not audio".toByteArray())) {
            assertThrows(IllegalArgumentException::class.java) { runBlocking { store.prepare(picked(bytes), "100@sip.example.test") } }
        }
    }
}
