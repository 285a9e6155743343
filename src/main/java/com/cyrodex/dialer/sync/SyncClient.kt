/*
 * Syncs dialer records with a remote API through a local outbox and cache. explicitlyQueue
 * validates an operation and stores its JSON payload as an outbox row. pushPending sends up to 100
 * pending rows, matches each receipt to its row and marks matched rows succeeded in one
 * transaction. pullPage fetches a page of changes after the stored cursor, checks their order and
 * content, and writes the changes and the new cursor together.
 */
package com.cyrodex.dialer.sync

import androidx.room.withTransaction
import com.cyrodex.dialer.data.CacheRow
import com.cyrodex.dialer.data.DialerDatabase
import com.cyrodex.dialer.data.OutboxRow
import java.math.BigInteger
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class SyncClient(private val db: DialerDatabase, private val api: PrivateApi) {
    /**
     * Returns the new operation id. A failed require throws IllegalArgumentException and a missing
     * field makes getString throw before anything is written.
     */
    suspend fun explicitlyQueue(kind: String, id: String, baseRevision: Long, data: JSONObject, consent: Boolean): String {
        require(consent && kind in setOf("contact", "note", "call") && baseRevision >= 0)
        require(Regex("[A-Za-z0-9_.:-]{1,120}").matches(id))
        val sourceId = data.getString("sourceId"); require(sourceId.isNotBlank() && data.getString("sourceSystem").isNotBlank())
        // A contact phone must be a plus sign, a nonzero digit and 6 to 14 more digits, so
        // "+15551234" passes and "+0555123" fails.
        when (kind) {
            "call" -> require(data.getString("pbxCallId") == id && data.getString("direction") in setOf("incoming", "outgoing") && data.getString("result") in setOf("answered", "missed", "unanswered", "unknown"))
            "note" -> require(data.getString("reviewStatus") == "needs_review")
            "contact" -> require(data.getString("provenance") == "durable_saved" && Regex("\\+[1-9][0-9]{6,14}").matches(data.getString("phone")))
        }
        // A random id per operation lets each receipt match exactly one outbox row.
        val operationId = UUID.randomUUID().toString()
        // baseRevision goes into both the JSON payload and the row, and the row copy is what
        // receipts are checked against.
        db.dao().putOutbox(OutboxRow(
            operationId,
            kind,
            id,
            JSONObject().put("operationId", operationId).put("kind", kind).put("id", id).put("baseRevision", baseRevision).put("data", data).toString(),
            baseRevision
        ))
        return operationId
    }

    suspend fun pushPending() = withContext(Dispatchers.IO) {
        // Only the first 100 eligible rows are sent, and the rest wait for a later call.
        val batch = db.dao().pending().filter { it.kind in setOf("contact", "note", "call") }.take(100)
        if (batch.isEmpty()) return@withContext
        try {
            val response = api.json("POST", "/v1/sync/operations", JSONObject()
                .put("contractVersion", "1.1.0")
                .put("operations", JSONArray(batch.map { JSONObject(it.payload) })))
            val receipts = response.getJSONArray("receipts")
            val acknowledged = mutableListOf<OutboxRow>()
            val echoed = mutableSetOf<String>()
            for (index in 0 until receipts.length()) {
                val receipt = receipts.getJSONObject(index)
                val operationId = receipt.getString("operationId")
                // Throws if the receipt names an operation that is not in this batch.
                val operation = batch.singleOrNull { it.operationId == operationId } ?: error("Sync receipt identity mismatch")
                // The echoed set rejects a repeated receipt. The revision must exceed the base, so
                // base 4 needs revision 5 or more.
                check(echoed.add(operationId) && receipt.getString("id") == operation.entityId && receipt.getLong("revision") > operation.baseRevision)
                // The receipt cursor is only validated here and is never stored.
                decimalCursor(receipt.getString("cursor"))
                acknowledged += operation.copy(state = "succeeded", failureCode = null)
            }
            // Rows are saved only after every receipt passes. One failed check throws past this
            // point, and no row is updated.
            db.withTransaction { acknowledged.forEach { db.dao().putOutbox(it) } }
        } catch (failure: ApiFailure) {
            // Only 401, 403 and 409 mark the whole batch needs_review. Other failures leave the
            // rows pending, and every ApiFailure is rethrown.
            if (failure.status in setOf(401, 403, 409)) db.withTransaction {
                batch.forEach { db.dao().putOutbox(it.copy(state = "needs_review", failureCode = "http_${failure.status}")) }
            }
            throw failure
        }
    }

    suspend fun pullPage(): Boolean = withContext(Dispatchers.IO) {
        // With no stored cursor the pull starts from "0".
        val cursor = db.dao().cache("sync-cursor")?.value ?: "0"; decimalCursor(cursor)
        val page = api.json("GET", "/v1/sync/delta?cursor=$cursor&limit=100")
        // The page cursor may stay the same but may not move backwards.
        val next = page.getString("cursor"); decimalCursor(next); check(next.toBigInteger() >= cursor.toBigInteger())
        val array = page.getJSONArray("changes"); require(array.length() <= 100)
        var previous: BigInteger = cursor.toBigInteger()
        val changes = mutableListOf<CacheRow>()
        for (index in 0 until array.length()) {
            val change = array.getJSONObject(index)
        // Change cursors must rise strictly and stay within next. With cursor 10 and next 13, the
        // sequence 11, 12, 13 passes, but 11, 11 fails.
        val changeCursor = change.getString("cursor"); decimalCursor(changeCursor); check(changeCursor.toBigInteger() > previous && changeCursor.toBigInteger() <= next.toBigInteger()); previous = changeCursor.toBigInteger()
        val kind = change.getString("kind"); val id = change.getString("id")
        require(kind in setOf("contact", "note", "call", "renewal_snapshot") && Regex("[A-Za-z0-9_.:-]{1,120}").matches(id))
        check(change.getLong("revision") > 0); val data = change.getJSONObject("data")
        require(data.getString("sourceId").isNotBlank() && data.getString("sourceSystem").isNotBlank())
        if (kind == "renewal_snapshot") {
            // A renewal snapshot must be reviewed, and its generatedAt may not be later than now.
            check(data.getBoolean("reviewed")); check(!Instant.parse(data.getString("generatedAt")).isAfter(Instant.now()))
        }
            changes += CacheRow("remote:$kind:$id", change.toString(), System.currentTimeMillis())
        }
        // Changes and the advanced cursor commit together, so a failure never moves the cursor
        // past unsaved changes.
        db.withTransaction {
            changes.forEach { db.dao().putCache(it) }
            db.dao().putCache(CacheRow("sync-cursor", next, System.currentTimeMillis()))
        }
        // Tells the caller whether to call pullPage again.
        page.getBoolean("hasMore")
    }
    /**
     * Allows only 1 to 18 ASCII digits, so signs, blanks and longer values are rejected.
     */
    private fun decimalCursor(value: String) = require(Regex("[0-9]{1,18}").matches(value)) { "Sync cursor mismatch" }
}
