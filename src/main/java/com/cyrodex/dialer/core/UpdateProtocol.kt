/*
 * Handles the network side of an update. parseManifest turns a size-capped flat JSON body into an
 * UpdateRelease. status maps HTTP codes to UpdateFailure messages, and downloadHeaders checks the
 * response headers against that release. copyVerified then streams the archive to disk while
 * counting and hashing it. Validation failures surface as IllegalArgumentException from require or
 * IllegalStateException from error, not as UpdateFailure.
 */
package com.cyrodex.dialer.core

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Locale

object UpdateProtocol {
    fun parseManifest(body: String): UpdateRelease {
        // The 20,480 cap counts UTF-8 bytes, not characters, so multi-byte text reaches it sooner.
        require(body.toByteArray(Charsets.UTF_8).size <= 20_480)
        val fields = flatJson(body)
        val allowed = setOf(
            "schemaVersion",
            "releaseId",
            "applicationId",
            "versionCode",
            "versionName",
            "certificateSha256",
            "sha256",
            "bytes",
            "objectEtag",
            "minimumAndroidSdk",
            "verified",
            "downloadPath",
            "installation",
        )
        // Set equality rejects both missing and extra keys; flatJson already refuses duplicate
        // keys.
        require(fields.keys == allowed)
        val minSdk = fields.number("minimumAndroidSdk")
        // A value within 29..99 always fits in an Int, so toInt below cannot truncate.
        require(minSdk in 29L..99L)
        return UpdateRelease(
            schemaVersion = fields.text("schemaVersion"),
            releaseId = fields.text("releaseId"),
            applicationId = fields.text("applicationId"),
            versionCode = fields.number("versionCode"),
            versionName = fields.text("versionName"),
            certificateSha256 = fields.text("certificateSha256"),
            sha256 = fields.text("sha256"),
            bytes = fields.number("bytes"),
            objectEtag = fields.text("objectEtag"),
            minimumAndroidSdk = minSdk.toInt(),
            verified = fields["verified"] as? Boolean ?: error("Invalid manifest"),
            downloadPath = fields.text("downloadPath"),
            installation = fields.text("installation"),
        )
    }

    private fun Map<String, Any>.text(key: String): String =
        this[key] as? String ?: error("Invalid manifest")

    /**
     * flatJson yields Long for every number, so a string or boolean under this key fails the cast
     * instead of being converted.
     */
    private fun Map<String, Any>.number(key: String): Long =
        this[key] as? Long ?: error("Invalid manifest")

    @Throws(UpdateFailure::class)
    fun status(status: Int) {
        // Only 200 returns normally. 401 and any other 3xx code give the same sign-in message, and
        // every remaining code, including other 2xx, gets the generic one.
        when (status) {
            200 -> Unit
            401 -> throw UpdateFailure("Sign in is required for updates")
            403 -> throw UpdateFailure("Update access is unavailable")
            409 -> throw UpdateFailure("This update is not available for this app")
            429 -> throw UpdateFailure("Please try again later")
            in 300..399 -> throw UpdateFailure("Sign in is required for updates")
            else -> throw UpdateFailure("Updates are unavailable. Try again later.")
        }
    }

    fun downloadHeaders(
        contentType: String?,
        length: Long,
        etag: String?,
        hash: String?,
        release: UpdateRelease,
    ) {
        // Parameters after ';' are dropped and case is ignored, so
        // "Application/Vnd.Android.Package-Archive; charset=x" passes, while a missing header
        // fails.
        require(contentType?.substringBefore(';')?.trim()?.lowercase(Locale.ROOT) == "application/vnd.android.package-archive")
        // The ETag must be objectEtag wrapped in double quotes, e.g. objectEtag abc requires the
        // header "abc".
        require(length == release.bytes && etag == "\"${release.objectEtag}\"" && hash == release.sha256)
    }

    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun copyVerified(
        input: InputStream,
        file: File,
        release: UpdateRelease,
        ensureActive: () -> Unit,
        progress: (Long) -> Unit,
    ) {
        try {
            val digest = MessageDigest.getInstance("SHA-256")
            var total = 0L
            FileOutputStream(file).use { output ->
                val buffer = ByteArray(32_768)
                while (true) {
                    // Gives ensureActive() a chance to abort by throwing before every read and
                    // before the final check.
                    ensureActive()
                    val count = input.read(buffer)
                    if (count == -1) break
                    // A zero-byte read adds nothing and is retried.
                    if (count == 0) continue
                    total += count
                    // The bound is checked before writing, so for a 100-byte release the first
                    // chunk that takes the total past 100 fails, and the catch removes the partial
                    // file.
                    require(total <= release.bytes && total <= 209_715_200L)
                    output.write(buffer, 0, count)
                    digest.update(buffer, 0, count)
                    progress(total)
                }
                output.flush()
            }
            ensureActive()
            // A short stream never trips the loop's bound, so the exact length and the digest are
            // compared only here, after the file is closed.
            require(total == release.bytes && hex(digest.digest()) == release.sha256)
        } catch (error: Throwable) {
            // Any failure, including one thrown by ensureActive() or progress, deletes the partial
            // file before rethrowing.
            file.delete()
            throw error
        }
    }

    /**
     * Each byte becomes two lowercase hex digits, with negative bytes shown unsigned, so a 32-byte
     * SHA-256 digest gives 64 characters.
     */
    fun hex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }

    // Parses a single flat JSON object whose values are strings, booleans or non-negative integers.
    private fun flatJson(body: String): Map<String, Any> {
        // index is the single cursor that every nested helper reads and advances.
        var index = 0
        fun ws() {
            while (index < body.length && body[index] in " \t\r\n") index += 1
        }
        fun consume(character: Char) {
            ws()
            // Whitespace is skipped first, then the exact character must come next.
            require(index < body.length && body[index++] == character)
        }
        fun quoted(): String {
            consume('"')
            val value = StringBuilder()
            while (index < body.length) {
                val character = body[index++]
                when (character) {
                    '"' -> return value.toString()
                    '\\' -> {
                        require(index < body.length)
                        when (val escaped = body[index++]) {
                            'b' -> value.append('\b')
                            'f' -> value.append('\u000C')
                            'n' -> value.append('\n')
                            'r' -> value.append('\r')
                            't' -> value.append('\t')
                            'u' -> {
                                require(index + 4 <= body.length)
                                value.append(body.substring(index, index + 4).toInt(16).toChar())
                                index += 4
                            }
                            '"', '\\', '/' -> value.append(escaped)
                            else -> error("Invalid JSON")
                        }
                    }
                    else -> {
                        // Raw control characters below 0x20 must be escaped in JSON, so one inside
                        // a string is rejected.
                        require(character.code >= 0x20)
                        value.append(character)
                    }
                }
            }
            error("Invalid JSON")
        }
        consume('{')
        val result = linkedMapOf<String, Any>()
        ws()
        // {} returns an empty map, which parseManifest then rejects on its key check.
        if (index < body.length && body[index] == '}') {
            index += 1
            ws()
            require(index == body.length)
            return result
        }
        while (true) {
            val key = quoted()
            // A repeated key fails rather than overwriting the first value.
            require(!result.containsKey(key))
            consume(':')
            ws()
            val value: Any = if (index < body.length && body[index] == '"') {
                quoted()
            } else {
                val start = index
                // An unquoted value runs to the next comma, brace or whitespace. Only true, false
                // or a decimal integer without leading zeros is accepted, so 007, -1 and 1.5 fail.
                while (index < body.length && body[index] !in ",} \t\r\n") index += 1
                val token = body.substring(start, index)
                when {
                    token == "true" -> true
                    token == "false" -> false
                    else -> {
                        require(token.matches(Regex("0|[1-9][0-9]*")))
                        token.toLong()
                    }
                }
            }
            result[key] = value
            ws()
            // After a value, '}' must end the input apart from whitespace; anything else must be a
            // comma. A trailing comma then fails when the next key finds no quote.
            require(index < body.length)
            when (body[index]) {
                '}' -> {
                    index += 1
                    ws()
                    require(index == body.length)
                    return result
                }
                else -> consume(',')
            }
        }
    }
}
