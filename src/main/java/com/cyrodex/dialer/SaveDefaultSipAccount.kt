/*
 * Marks the replacement risk as accepted, then writes a default SIP account as UTF-8 JSON into
 * SecretStore, but only if no credentials are stored yet. Any exception is caught and ignored.
 */
package com.cyrodex.dialer

import android.content.Context
import com.cyrodex.dialer.security.SecretStore
import org.json.JSONObject

internal suspend fun OrderedPhoneActivity.saveDefaultSipAccount() {
    try {
        // The flag is written before the store is touched, so a failure while reading the store
        // does not undo it.
        getSharedPreferences("sip-authorization", Context.MODE_PRIVATE).edit().putBoolean("replacementRiskAccepted", true).apply()
        val store = SecretStore(this)
        // Saved credentials are never overwritten, so repeat calls keep an existing account.
        if (store.get("sip-credentials") == null) {
            val bytes = JSONObject()
                .put("schemaVersion", "cyrodex.usb-sip.v1")
                .put("provider", "MessageNet")
                .put("server", "sip.messagenet.it")
                .put("username", "<sip-username>")
                .put("authUsername", "<sip-username>")
                .put("password", "<sip-password>")
                .put("port", 5060)
                .put("transport", "TCP")
                .put("autoConnect", false)
                .toString()
                .toByteArray(Charsets.UTF_8)
            store.put("sip-credentials", bytes)
        }
    } catch (e: Exception) {
    }
}
