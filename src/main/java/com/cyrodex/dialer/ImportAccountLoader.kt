package com.cyrodex.dialer

import com.cyrodex.dialer.security.SecretStore
import org.json.JSONObject

internal fun importAccountLoader(activity: AccountActivity): JSONObject? {
    // Returns null when nothing is stored; a parse error still propagates after the wipe.
    val bytes = SecretStore(activity).get("sip-credentials") ?: return null
    try {
        return JSONObject(String(bytes, Charsets.UTF_8))
    } finally {
        // Wipe the decrypted credentials from memory once parsed.
        bytes.fill(0)
    }
}
