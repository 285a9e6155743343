/*
 * Sends JSON requests over HTTPS to one fixed origin and parses each reply as a JSON object. The
 * constructor validates the origin once. request then checks the method and path, resolves the
 * path against the origin, adds bearer authorization from the supplier, writes any body and turns
 * non-2xx statuses into ApiFailure. json is a wrapper that serializes a JSONObject body first.
 */
package com.cyrodex.dialer.sync

import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.net.URI
import javax.net.ssl.HttpsURLConnection

class PrivateApi(base: String, private val bearer: () -> String?) {
    private val origin: URI = URI(base)

    /**
     * Accepts only a bare https origin with a host and an empty or root path; anything else throws
     * IllegalArgumentException.
     */
    init {
        require(
            origin.scheme == "https" &&
                !origin.host.isNullOrBlank() &&
                origin.userInfo == null &&
                origin.query == null &&
                origin.fragment == null &&
                origin.path in listOf("", "/"),
        ) { "Private HTTPS origin required" }
    }

    fun request(
        method: String,
        path: String,
        body: ByteArray? = null,
        type: String = "application/json",
        authenticated: Boolean = true,
    ): JSONObject {
        require(method in setOf("GET", "POST", "PUT", "DELETE") && path.startsWith("/v1/"))
        val target = origin.resolve(path)
        // The resolved path must not escape the configured origin
        require(
            target.scheme == origin.scheme &&
                target.host == origin.host &&
                target.port == origin.port &&
                target.userInfo == null,
        )
        val connection = target.toURL().openConnection() as HttpsURLConnection
        try {
            connection.apply {
                requestMethod = method
                // Redirects are not followed, so a 3xx response reaches the status check and
                // becomes an ApiFailure.
                instanceFollowRedirects = false
                connectTimeout = 15000
                readTimeout = 30000
                setRequestProperty("Accept", "application/json")
                if (authenticated) {
                    // The supplier is called on each request; a null token fails with status 401
                    // before anything is sent.
                    val token = bearer() ?: throw ApiFailure(401)
                    require(Regex("[A-Za-z0-9_-]{43}").matches(token)) { "Device authorization required" }
                    setRequestProperty("Authorization", "Bearer $token")
                }
            }
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", type)
                // Declares the exact byte count up front, so the body is streamed rather than
                // buffered whole.
                connection.setFixedLengthStreamingMode(body.size)
                connection.outputStream.use { it.write(body) }
            }
            val status = connection.responseCode
            if (status !in 200..299) throw ApiFailure(status)
            val bytes = connection.inputStream.use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(8192)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    // Caps the response at 2 MiB; e.g. 2,095,000 bytes already read plus an
                    // 8,192-byte chunk is 2,103,192, over 2,097,152, so it throws.
                    check(output.size() + read <= 2 * 1024 * 1024) { "Sync response limit exceeded" }
                    output.write(buffer, 0, read)
                }
                output.toByteArray()
            }
            return JSONObject(String(bytes, Charsets.UTF_8))
        } finally {
            // Runs on every exit, both after a successful return and after a thrown failure.
            connection.disconnect()
        }
    }

    fun json(method: String, path: String, body: JSONObject? = null, authenticated: Boolean = true): JSONObject =
        request(method, path, body?.toString()?.toByteArray(Charsets.UTF_8), "application/json", authenticated)
}
