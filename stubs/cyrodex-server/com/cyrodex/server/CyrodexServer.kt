/*
 * Stand-in for the Cyrodex server, for tests and tries of the server jobs (enrollment, sync, recording upload).
 * An HTTPS server on a loopback port with a self-signed certificate made at start; only the endpoints the app calls.
 * Tests trust it through [sslContext] (e.g. HttpsURLConnection.setDefaultSSLSocketFactory); the app never does.
 */
package com.cyrodex.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.ByteArrayOutputStream
import java.math.BigInteger
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.util.Base64
import java.util.Date
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.GeneralName
import org.bouncycastle.asn1.x509.GeneralNames
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.json.JSONArray
import org.json.JSONObject

class CyrodexServer(enrollmentCodes: Set<String>) : AutoCloseable {
    private class Failure(val status: Int) : Exception()
    private class Change(val cursor: Long, val kind: String, val id: String, val revision: Long, val data: JSONObject)
    class Recording(val id: String, val callId: String, val sha256: String, val bytes: Long) {
        val received = ByteArrayOutputStream()
        var chunks = 0
        var completed = false
    }

    private val codes = enrollmentCodes.toMutableSet()
    private val tokens = mutableSetOf<String>()
    private val revisions = mutableMapOf<String, Long>()
    private val receipts = mutableMapOf<String, JSONObject>()
    private val changes = mutableListOf<Change>()
    private val byOperation = mutableMapOf<String, Recording>()
    /** Recordings by server id, with the bytes received so far. */
    val recordings = mutableMapOf<String, Recording>()

    val certificate: X509Certificate
    /** Holds the server key and trusts only [certificate]; its socketFactory is what a test client uses. */
    val sslContext: SSLContext
    private val executor: ExecutorService = Executors.newCachedThreadPool()
    private val server: HttpsServer

    init {
        val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        val name = X500Name("CN=localhost")
        val now = System.currentTimeMillis()
        val builder = JcaX509v3CertificateBuilder(name, BigInteger(64, SecureRandom()), Date(now - 60_000), Date(now + 86_400_000), name, keys.public)
            .addExtension(Extension.subjectAlternativeName, false, GeneralNames(arrayOf(GeneralName(GeneralName.dNSName, "localhost"), GeneralName(GeneralName.iPAddress, "127.0.0.1"))))
        certificate = JcaX509CertificateConverter().getCertificate(builder.build(JcaContentSignerBuilder("SHA256withRSA").build(keys.private)))
        val store = KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setKeyEntry("server", keys.private, CharArray(0), arrayOf(certificate))
            setCertificateEntry("trusted", certificate)
        }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, CharArray(0)) }.keyManagers
        val trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(store) }.trustManagers
        // The first TLS provider serves both sides: the JDK's, or Conscrypt where Robolectric installs it first.
        sslContext = SSLContext.getInstance("TLS").apply { init(keyManagers, trustManagers, SecureRandom()) }
        server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.httpsConfigurator = HttpsConfigurator(sslContext)
        server.executor = executor
        server.createContext("/v1/") { exchange -> handle(exchange) }
        server.start()
    }

    val port: Int get() = server.address.port
    /** The origin a user would type into the app, e.g. https://localhost:43121. */
    val origin: String get() = "https://localhost:$port"

    override fun close() {
        server.stop(0)
        executor.shutdownNow()
    }

    private fun handle(exchange: HttpExchange) {
        try {
            val body = exchange.requestBody.use { it.readBytes() }
            val method = exchange.requestMethod
            val path = exchange.requestURI.path
            val query = exchange.requestURI.rawQuery.orEmpty().split("&").filter { "=" in it }.associate { it.substringBefore("=") to it.substringAfter("=") }
            val answer = synchronized(this) {
                if (method == "POST" && path == "/v1/devices/enroll") enroll(JSONObject(String(body, Charsets.UTF_8)))
                else {
                    val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
                    if (token == null || token !in tokens) throw Failure(401)
                    route(method, path, query, body)
                }
            }
            send(exchange, 200, answer)
        } catch (failure: Failure) {
            send(exchange, failure.status, JSONObject().put("status", failure.status))
        } catch (_: Exception) {
            send(exchange, 400, JSONObject().put("status", 400))
        }
    }

    private fun send(exchange: HttpExchange, status: Int, value: JSONObject) {
        val bytes = value.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(method: String, path: String, query: Map<String, String>, body: ByteArray): JSONObject {
        val parts = path.removePrefix("/v1/").split("/")
        return when {
            method == "POST" && path == "/v1/sync/operations" -> operations(JSONObject(String(body, Charsets.UTF_8)))
            method == "GET" && path == "/v1/sync/delta" -> delta(query.getValue("cursor").toLong(), query["limit"]?.toInt() ?: 100)
            method == "POST" && path == "/v1/recordings" -> create(JSONObject(String(body, Charsets.UTF_8)))
            parts[0] == "recordings" && parts.size >= 2 -> {
                val recording = recordings[parts[1]] ?: throw Failure(404)
                when {
                    method == "GET" && parts.size == 2 -> JSONObject().put("recordingId", recording.id).put("offset", recording.received.size().toLong())
                    method == "PUT" && parts.size == 3 && parts[2] == "chunks" -> chunk(recording, query.getValue("offset").toLong(), body)
                    method == "POST" && parts.size == 3 && parts[2] == "complete" -> complete(recording)
                    else -> throw Failure(404)
                }
            }
            else -> throw Failure(404)
        }
    }

    /** Each code enrolls one device: a UUID deviceId and a fresh 43-character token (32 random bytes, base64url). */
    private fun enroll(request: JSONObject): JSONObject {
        if (!codes.remove(request.getString("code"))) throw Failure(401)
        val token = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also { SecureRandom().nextBytes(it) })
        tokens += token
        return JSONObject()
            .put("deviceId", UUID.randomUUID().toString())
            .put("token", token)
            .put("scopes", JSONArray(listOf("sync:read", "sync:write", "recording:read", "recording:write")))
    }

    /**
     * Applies the batch only if every operation's baseRevision is the entity's current revision (0 for a new one);
     * otherwise 409 and nothing is stored. A repeated operationId gets its first receipt again.
     */
    private fun operations(request: JSONObject): JSONObject {
        val operations = request.getJSONArray("operations")
        val fresh = (0 until operations.length()).map { operations.getJSONObject(it) }.filter { it.getString("operationId") !in receipts }
        for (operation in fresh) {
            if (operation.getLong("baseRevision") != (revisions["${operation.getString("kind")}:${operation.getString("id")}"] ?: 0L)) throw Failure(409)
        }
        for (operation in fresh) {
            val key = "${operation.getString("kind")}:${operation.getString("id")}"
            val revision = (revisions[key] ?: 0L) + 1
            revisions[key] = revision
            val change = Change((changes.lastOrNull()?.cursor ?: 0L) + 1, operation.getString("kind"), operation.getString("id"), revision, operation.getJSONObject("data"))
            changes += change
            receipts[operation.getString("operationId")] = JSONObject()
                .put("operationId", operation.getString("operationId"))
                .put("id", change.id)
                .put("revision", revision)
                .put("cursor", change.cursor.toString())
        }
        return JSONObject().put("receipts", JSONArray((0 until operations.length()).map { receipts.getValue(operations.getJSONObject(it).getString("operationId")) }))
    }

    private fun delta(cursor: Long, limit: Int): JSONObject {
        val after = changes.filter { it.cursor > cursor }
        val page = after.take(limit)
        return JSONObject()
            .put("cursor", (page.lastOrNull()?.cursor ?: cursor).toString())
            .put("hasMore", after.size > page.size)
            .put("changes", JSONArray(page.map {
                JSONObject().put("cursor", it.cursor.toString()).put("kind", it.kind).put("id", it.id).put("revision", it.revision).put("data", it.data)
            }))
    }

    private fun create(request: JSONObject): JSONObject {
        val operationId = request.getString("operationId")
        val recording = byOperation[operationId] ?: Recording(UUID.randomUUID().toString(), request.getString("callId"), request.getString("sha256"), request.getLong("bytes")).also {
            if (it.bytes !in 1..200L * 1024 * 1024) throw Failure(413)
            byOperation[operationId] = it
            recordings[it.id] = it
        }
        return JSONObject().put("recordingId", recording.id)
    }

    /** A chunk must start at the bytes received so far and may not pass the declared size. */
    private fun chunk(recording: Recording, offset: Long, body: ByteArray): JSONObject {
        if (recording.completed || offset != recording.received.size().toLong()) throw Failure(409)
        if (offset + body.size > recording.bytes) throw Failure(413)
        recording.received.write(body)
        recording.chunks += 1
        return JSONObject().put("recordingId", recording.id).put("offset", recording.received.size().toLong())
    }

    /** Completes only when every declared byte arrived and their SHA-256 matches the declared one. */
    private fun complete(recording: Recording): JSONObject {
        val bytes = recording.received.toByteArray()
        val hash = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        if (bytes.size.toLong() != recording.bytes || hash != recording.sha256) throw Failure(409)
        recording.completed = true
        return JSONObject().put("recordingId", recording.id).put("status", "uploaded")
    }
}
