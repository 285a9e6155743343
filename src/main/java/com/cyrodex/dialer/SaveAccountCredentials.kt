/*
 * Builds the credentials JSON, writes it to SecretStore, then reads it back and compares the bytes
 * to confirm the write. Each secret byte array read or produced here is zeroed in a finally block
 * after use.
 */
package com.cyrodex.dialer

import androidx.compose.runtime.MutableState
import com.cyrodex.dialer.security.SecretStore
import org.json.JSONObject

suspend fun saveAccountCredentials(
    activity: AccountActivity,
    host: String,
    port: Int?,
    password: MutableState<String>,
    provider: MutableState<String>,
    username: MutableState<String>,
    authUsername: MutableState<String>,
    transport: MutableState<String>,
) {
    val store = SecretStore(activity)
    val current = store.get("sip-credentials")?.let { bytes ->
        try {
            JSONObject(bytes.toString(Charsets.UTF_8))
        } finally {
            bytes.fill(0)
        }
    }
    // An empty password field reuses the stored password; with no stored entry this throws, which
    // the caller reports as a failed save.
    val saved = password.value.ifEmpty {
        current?.getString("password") ?: error("Password required")
    }
    val data = JSONObject().put("schemaVersion", "cyrodex.usb-sip.v1")
        .put("provider", provider.value.trim()).put("server", host.lowercase())
        .put("username", username.value.trim()).put("authUsername", authUsername.value.trim())
        .put("password", saved).put("port", port).put("transport", transport.value)
        .put("autoConnect", false)
    val bytes = data.toString().toByteArray(Charsets.UTF_8)
    try {
        store.put("sip-credentials", bytes)
        val readBack = store.get("sip-credentials") ?: error("Persistence unavailable")
        try {
            // A mismatch throws, so a write that did not persist exactly is reported as a failure.
            if (!readBack.contentEquals(bytes)) throw IllegalStateException("Check failed.")
        } finally {
            readBack.fill(0)
        }
    } finally {
        bytes.fill(0)
    }
}
