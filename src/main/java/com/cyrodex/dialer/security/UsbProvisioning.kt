/*
 * Runs a file-based exchange that receives a SIP account from a PC through a shared app directory.
 * begin() creates a fresh Android Keystore RSA key pair and writes ready.json with the session id,
 * expiry, public key and its hash. consumeIfPresent() later reads envelope.json, checks it against
 * ready.json, unwraps an AES key with the private key, decrypts the account JSON and, if it
 * validates, hands it to the SecretStore and writes receipt.json. A session must therefore be
 * begun before it can be consumed, and cancel() removes the session files and the key entry. Every
 * public method is synchronized on the instance, so these steps do not interleave.
 */
package com.cyrodex.dialer.security

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.io.File
import java.io.IOException
import java.security.GeneralSecurityException
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.spec.MGF1ParameterSpec
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource
import javax.crypto.spec.SecretKeySpec
import org.json.JSONException
import org.json.JSONObject

class UsbProvisioning(private val context: Context) {
    /**
     * The directory sits under noBackupFilesDir and is created on construction, so later writes do
     * not need to create it.
     */
    private val root = File(context.noBackupFilesDir, "usb-provisioning").apply { mkdirs() }
    /**
     * The alias is fixed, so only one provisioning key pair exists at a time.
     */
    private val alias = "cyrodex-usb-provisioning-v1"
    private val store = SecretStore(context)

    @Synchronized fun begin(): String {
        // Clearing first drops any stale envelope, receipt and status and deletes the previous
        // key, so an old envelope cannot be consumed under the new session.
        cancel()
        val sessionId = UUID.randomUUID().toString()
        val publicKey = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore").apply {
            initialize(
                KeyGenParameterSpec.Builder(
                    alias,
                    KeyProperties.PURPOSE_DECRYPT,
                ).setKeySize(2048)
                    .setDigests(KeyProperties.DIGEST_SHA256)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_OAEP)
                    .build(),
            )
        }.generateKeyPair().public.encoded
        // The digest is lowercase hex, two characters per byte, giving 64 characters for SHA-256.
        // The envelope must echo it exactly.
        val digest = MessageDigest.getInstance("SHA-256").digest(publicKey)
            .joinToString("") { "%02x".format(it) }
        val ready = JSONObject()
            .put("schemaVersion", "cyrodex.usb-sip.v1")
            .put("packageName", context.packageName)
            .put("sessionId", sessionId)
            .put("expiresAt", System.currentTimeMillis() + 600_000)
            .put("publicKey", Base64.encodeToString(publicKey, Base64.NO_WRAP))
            .put("publicKeySHA256", digest)
        File(root, "ready.json").writeText(ready.toString())
        return sessionId
    }

    @Synchronized fun consumeIfPresent(): Boolean {
        val input = File(root, "envelope.json")
        if (!input.exists()) return false
        val ready = File(root, "ready.json")
        check(ready.exists()) { "USB import session required" }
        val session = JSONObject(ready.readText())
        check(System.currentTimeMillis() <= session.getLong("expiresAt")) { "USB import session expired" }
        // The size bound of 1 to 131_072 bytes (128 KiB) is checked before the file is read or
        // parsed.
        require(input.length() in 1L..131_072L) { "Invalid encrypted configuration" }

        val envelope = JSONObject(input.readText())
        check(
            envelope.getString("schemaVersion") == "cyrodex.usb-sip.v1" &&
                envelope.getString("sessionId") == session.getString("sessionId") &&
                envelope.getString("publicKeySHA256") == session.getString("publicKeySHA256"),
        ) { "USB device binding mismatch" }

        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        val oaep = Cipher.getInstance("RSA/ECB/OAEPPadding")
        // The sender must match these OAEP settings: SHA-256 as the main digest and SHA-1 inside
        // MGF1.
        oaep.init(
            Cipher.DECRYPT_MODE,
            keyStore.getKey(alias, null),
            OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT),
        )
        val rawKey = oaep.doFinal(Base64.decode(envelope.getString("wrappedKey"), Base64.NO_WRAP))
        val nonce = Base64.decode(envelope.getString("nonce"), Base64.NO_WRAP)
        try {
            // 32 bytes is an AES-256 key and 12 bytes the GCM nonce. If this check fails, the
            // finally block still wipes rawKey.
            require(rawKey.size == 32 && nonce.size == 12)
            val gcm = Cipher.getInstance("AES/GCM/NoPadding")
            gcm.init(Cipher.DECRYPT_MODE, SecretKeySpec(rawKey, "AES"), GCMParameterSpec(128, nonce))
            // Using the session id as associated data ties the ciphertext to this session. Any
            // mismatch makes doFinal throw AEADBadTagException.
            gcm.updateAAD(session.getString("sessionId").toByteArray())
            val plain = gcm.doFinal(Base64.decode(envelope.getString("ciphertext"), Base64.NO_WRAP))
            try {
                val account = JSONObject(String(plain))
                // The decrypted account must repeat the session id and carry autoConnect false. A
                // missing key throws JSONException.
                check(account.getString("sessionId") == session.getString("sessionId") &&
                    account.getBoolean("autoConnect").not()) { "Check failed." }
                require(account.getString("username").isNotBlank() && account.getString("password").isNotBlank())
                require(account.getString("server").isNotBlank() && account.getString("transport") in setOf("TCP", "UDP", "TLS"))
                store.put("sip-credentials", plain)
                File(root, "receipt.json").writeText(
                    JSONObject()
                        .put("schemaVersion", "cyrodex.usb-sip.v1")
                        .put("sessionId", session.getString("sessionId"))
                        .put("storedInKeystore", true)
                        .put("autoConnect", false)
                        .put("receivedAt", System.currentTimeMillis())
                        .toString(),
                )
                // These deletions run only after storing and writing the receipt. A failure
                // earlier leaves the files for cancel() to remove.
                input.delete()
                ready.delete()
                keyStore.deleteEntry(alias)
                return true
            } finally {
                plain.fill(0)
            }
        } finally {
            rawKey.fill(0)
        }
    }

    /**
     * Returns false when nothing is stored. The bytes returned by the store are zeroed after the
     * username is read.
     */
    @Synchronized fun hasAccount(): Boolean = store.get("sip-credentials")?.let { bytes ->
        try {
            JSONObject(String(bytes)).getString("username").isNotBlank()
        } finally {
            bytes.fill(0)
        }
    } ?: false

    @Synchronized fun pcStatus(): String? {
        val status = File(root, "pc-status.json")
        val ready = File(root, "ready.json")
        // The status is ignored when there is no active session or the file exceeds 4_096 bytes.
        if (!status.exists() || !ready.exists() || status.length() > 4_096) return null
        val json = JSONObject(status.readText())
        // A status written for another session is ignored. optString yields an empty string when a
        // key is missing.
        if (json.optString("sessionId") != JSONObject(ready.readText()).getString("sessionId")) return null
        return when (json.optString("state")) {
            "connected" -> "PC connected · Receiving encrypted configuration"
            "credential_unavailable" -> "PC configuration unavailable · Check the saved Windows account"
            "transfer_failed" -> "USB transfer failed · Restart the PC import bridge"
            else -> null
        }
    }

    @Synchronized fun failure(error: Exception) {
        // Failures from check and require are IllegalStateException and IllegalArgumentException,
        // so they fall through to the last branch.
        val code = when (error) {
            is GeneralSecurityException -> "crypto_failed"
            is JSONException -> "envelope_invalid"
            is IOException -> "storage_failed"
            else -> "binding_or_validation_failed"
        }
        // failure.json is not in cancel()'s list, so it outlives cleanupForFailure.
        File(root, "failure.json").writeText(
            JSONObject().put("code", code).put("errorType", error.javaClass.simpleName).toString(),
        )
    }

    // Cleanup after an import ends: a deadline or timeout only cancels; a failure is recorded
    // first, as failAndCancelProvisioning does.
    @Synchronized fun cleanupActive() = cancel()
    @Synchronized fun cleanupForTimeout() = cancel()
    @Synchronized fun cleanupForFailure(error: Exception) { failure(error); cancel() }

    @Synchronized fun cancel() {
        listOf(
            "envelope.json",
            "envelope.pending",
            "ready.json",
            "receipt.json",
            "pc-status.json",
        ).forEach { File(root, it).delete() }
        // The entry is deleted only when the alias exists, so cancel() also runs before any
        // session was begun.
        KeyStore.getInstance("AndroidKeyStore").apply {
            load(null)
            if (containsAlias(alias)) deleteEntry(alias)
        }
    }
}
