/*
 * Enrolls a device by trading a 43-character code for credentials, validates the server's reply,
 * and persists it as one JSON blob in a secret store. hasEnrollment reads that same blob back
 * under the same key, so both methods must agree on the key and the field names. Any failed check
 * throws before anything is stored.
 */
package com.cyrodex.dialer.sync

import com.cyrodex.dialer.security.SecretStore
import org.json.JSONObject
import java.util.UUID

class Enrollment(private val store: SecretStore) {
    fun enroll(server: String, code: String) {
        require(Regex("[A-Za-z0-9_-]{43}").matches(code)) { "Enter a valid device enrollment code" }
        // Enrollment runs before any token exists, so the request is unauthenticated and the
        // bearer supplier returns null.
        val response = PrivateApi(server) { null }.json(
            "POST",
            "/v1/devices/enroll",
            JSONObject().put("code", code),
            authenticated = false,
        )
        val deviceId = response.getString("deviceId")
        // Parsed only so that a deviceId which is not a UUID throws.
        UUID.fromString(deviceId)
        val token = response.getString("token")
        require(Regex("[A-Za-z0-9_-]{43}").matches(token))
        val allowed = setOf("sync:read", "sync:write", "recording:read", "recording:write", "windows:export")
        val scopes = response.getJSONArray("scopes")
        // Any scope outside the allowed set aborts enrollment before anything is stored.
        for (index in 0 until scopes.length()) require(scopes.getString(index) in allowed)
        val grant = JSONObject()
            .put("server", server)
            .put("deviceId", deviceId)
            .put("token", token)
            .put("scopes", scopes)
            .toString()
            .toByteArray(Charsets.UTF_8)
        try {
            store.put("sync-credentials", grant)
        } finally {
            // Wipe the plaintext credentials from memory once stored
            grant.fill(0)
        }
    }

    /**
     * Only the presence of both fields is checked, and the bytes returned by the store are zeroed
     * afterwards.
     */
    fun hasEnrollment(): Boolean = store.get("sync-credentials")?.let { bytes ->
        try {
            val value = JSONObject(String(bytes, Charsets.UTF_8))
            value.has("token") && value.has("deviceId")
        } finally {
            bytes.fill(0)
        }
    } == true
}
