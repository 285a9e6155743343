/*
 * The constructor rejects malformed update origins and release ids.
 */
package com.cyrodex.dialer.core

import java.net.URI

data class UpdateConfiguration(val origin: String, val releaseId: String) {
    init {
        val uri = URI(origin)
        // Allows only https with a host, no user info, query or fragment, a path that is empty or
        // "/", and port 443 or no port.
        require(uri.scheme == "https" && !uri.host.isNullOrBlank() && uri.rawUserInfo == null &&
            uri.rawQuery == null && uri.rawFragment == null && (uri.rawPath.isNullOrEmpty() || uri.rawPath == "/") &&
            (uri.port == -1 || uri.port == 443))
        require(releaseId.matches(Regex("[a-z0-9-]{1,64}")))
    }
    fun path(kind: String): String = "/v1/releases/$releaseId/$kind"
}
