/*
 * Queues a verified, locally stored call recording for upload, then sends it to the server in
 * resumable chunks. explicitlyQueue must run first. Inside one database transaction it checks
 * consent, verification, size and hash, then writes an outbox row whose JSON payload run validates
 * again later. run saves the outbox row after each step (server id, server offset, each chunk), so
 * a retry resumes from the stored id and the offset the server reports. Failures are recorded on
 * the row as retryable ("queued") or "needs_review", then rethrown.
 */
package com.cyrodex.dialer.sync

import androidx.room.withTransaction
import com.cyrodex.dialer.data.CacheRow
import com.cyrodex.dialer.data.DialerDatabase
import com.cyrodex.dialer.data.OutboxRow
import com.cyrodex.dialer.media.LocalRecordings
import java.io.IOException
import java.io.RandomAccessFile
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class RecordingUpload(private val db: DialerDatabase, private val files: LocalRecordings, private val api: PrivateApi) {
    suspend fun explicitlyQueue(recordingId: String, consent: Boolean): String {
        require(consent) { "Explicit upload consent required" }
        return db.withTransaction {
            val r = db.dao().recording(recordingId) ?: throw IllegalStateException("Recording unavailable")
            require(r.recordingConsent && r.bothVoicesVerified && r.state == "finalized") { "Verified finalized recording required" }
            val file = files.resolve(r.fileName)
            // The size must be between 45 bytes and 200 MiB (209,715,200 bytes), inclusive. Larger
            // files stay on disk and are not queued.
            require(file.length() in 45..(200L * 1024L * 1024L)) { "Recording retained locally; upload limit exceeded" }
            val hash = withContext(Dispatchers.IO) { files.sha256(file) }
            check(r.sha256 == hash && r.bytes == file.length()) { "Recording integrity changed" }
            // Returning the existing operation id for a pending recording row makes repeated calls
            // return the same operation instead of queuing another.
            db.dao().pending().singleOrNull { it.kind == "recording" && it.entityId == recordingId }?.let { return@withTransaction it.operationId }
            val operationId = UUID.randomUUID().toString()
            val request = JSONObject().put("operationId", operationId).put("callId", r.callId).put("sha256", hash).put("bytes", file.length()).put("manualConsent", true).put("bothLegs", true)
            // Sets upload consent on the recording, which run requires before it sends anything.
            db.dao().putRecording(r.copy(uploadConsent = true))
            db.dao().putOutbox(OutboxRow(operationId, "recording", recordingId, request.toString(), 0L))
            operationId
        }
    }

    suspend fun run(operation: OutboxRow): Unit = withContext(Dispatchers.IO) {
        require(operation.kind == "recording" && operation.state in setOf("queued", "running"))
        val recording = db.dao().recording(operation.entityId) ?: throw IllegalStateException("Recording unavailable")
        require(recording.uploadConsent && recording.recordingConsent && recording.bothVoicesVerified)
        val file = files.resolve(recording.fileName)
        // Hash and length are checked again at run time, so a file changed after queuing fails
        // before the row is marked running.
        check(files.sha256(file) == recording.sha256 && file.length() == recording.bytes) { "Recording integrity changed" }
        var current = operation.copy(state = "running")
        db.dao().putOutbox(current)
        try {
            val request = JSONObject(operation.payload)
            check(request.getString("operationId") == operation.operationId && request.getString("sha256") == recording.sha256 && request.getLong("bytes") == recording.bytes)
            // A stored server id is reused on retry, so the creating POST is skipped once an id
            // has been saved on the row.
            val id = current.serverRecordingId ?: api.json("POST", "/v1/recordings", request).getString("recordingId")
            // Accepts only an id that is a canonical UUID string, compared case-insensitively.
            require(UUID.fromString(id).toString() == id.lowercase(Locale.ROOT))
            current = current.copy(serverRecordingId = id); db.dao().putOutbox(current)
            val target = api.json("GET", "/v1/recordings/$id")
            check(target.getString("recordingId") == id)
            var offset = target.getLong("offset")
            // The server offset may not exceed the file size or fall below the locally saved
            // offset. For example, a local offset of 2 MiB with a server offset of 1 MiB fails.
            check(offset <= recording.bytes && current.offset <= offset) { "Server upload offset mismatch" }
            current = current.copy(offset = offset); db.dao().putOutbox(current)
            RandomAccessFile(file, "r").use { input ->
                input.seek(offset)
                while (offset < recording.bytes) {
                    // Chunks are at most 1 MiB. A 2.5 MiB file starting at offset 0 is sent as 1
                    // MiB, 1 MiB and 0.5 MiB.
                    val count = minOf(1024L * 1024L, recording.bytes - offset).toInt()
                    val bytes = ByteArray(count); input.readFully(bytes)
                    val receipt = api.request("PUT", "/v1/recordings/$id/chunks?offset=$offset", bytes, "application/octet-stream")
                    val next = receipt.getLong("offset")
                    // Each receipt must acknowledge exactly the bytes just sent before the offset
                    // advances and is saved.
                    check(next == offset + count) { "Upload receipt mismatch" }
                    offset = next; current = current.copy(offset = offset); db.dao().putOutbox(current)
                }
            }
            val completed = api.json("POST", "/v1/recordings/$id/complete")
            check(completed.getString("status") in setOf("uploaded", "queued", "running", "succeeded", "failed")) { "Recording completion unavailable" }
            db.withTransaction { db.dao().putOutbox(current.copy(state = "succeeded", failureCode = null)); db.dao().putCache(CacheRow("recording-status:$id", completed.toString(), System.currentTimeMillis())) }
        } catch (error: ApiFailure) {
            // The listed client-error statuses send the row to manual review. Any other HTTP
            // status returns it to the queue for retry.
            db.dao().putOutbox(current.copy(state = if (error.status in setOf(400,401,403,404,409,413,415)) "needs_review" else "queued", failureCode = "http_${error.status}")); throw error
        } catch (error: Exception) {
            // I/O errors are retryable. Other exceptions, including failed checks, mark the row
            // for review.
            db.dao().putOutbox(current.copy(state = if (error is IOException) "queued" else "needs_review", failureCode = "upload_failed")); throw error
        }
    }
}
