/*
 * Loads an offline bundle into the Room database. The outer JSON envelope carries a Base64 payload
 * whose SHA-256 hex digest must match. The payload lists contacts, calls and optional favorites.
 * Both arrays are parsed and checked in full before any write, so a bad record throws and nothing
 * is stored. Writes run in one transaction, then each row is read back and a receipt JSON is
 * returned. The asset and private-file entry points both go through import.
 */
package com.cyrodex.dialer.data

import android.content.Context
import android.util.Base64
import androidx.room.withTransaction
import java.io.File
import java.security.MessageDigest
import org.json.JSONObject

class DataImporter(private val context: Context) {
    private val db = DatabaseProvider.get(context)
    /**
     * Lowercase hex of the SHA-256, two digits per byte, so the result is always 64 characters
     * long.
     */
    private fun digest(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    suspend fun import(bytes: ByteArray): JSONObject {
        // Rejects empty input and anything over 16,000,000 bytes before any JSON parsing.
        require(bytes.size in 1..16_000_000)
        val envelope = JSONObject(String(bytes, Charsets.UTF_8))
        require(envelope.getString("schemaVersion") == "cyrodex.offline-bundle.v1")
        val payloadBytes = Base64.decode(envelope.getString("payloadBase64"), Base64.NO_WRAP)
        // The digest is taken over the decoded payload bytes, not the Base64 text, so the sender
        // must hash those same bytes.
        require(payloadBytes.size <= 12_000_000 && digest(payloadBytes) == envelope.getString("sha256"))
        val payload = JSONObject(String(payloadBytes, Charsets.UTF_8))
        require(payload.getString("schemaVersion") == "cyrodex.offline-data.v1")
        val contacts = payload.getJSONArray("contacts"); val calls = payload.getJSONArray("calls")
        require(contacts.length() <= 30_000 && calls.length() <= 30_000)
        val parsedContacts = (0 until contacts.length()).map { i ->
            val o = contacts.getJSONObject(i)
            require(o.getString("id").length in 1..250 && o.getString("sourceId").isNotBlank() && o.getString("name").isNotBlank())
            val phone = o.optString("phone")
            // A blank phone, or one that PhoneNumbers.normalize throws on, yields an empty e164.
            // Such contacts still import and are counted as missingOrInvalidPhone in the receipt.
            val e164 = if (phone.isBlank()) "" else runCatching { PhoneNumbers.normalize(phone, o.optString("region", "IT")) }.getOrDefault("")
            // Each row is paired with its source object, which is later cached verbatim and read
            // for the favorite flag.
            ContactRow(o.getString("id"), o.getString("sourceSystem"), o.getString("sourceId"), e164, o.getString("name"), "", null, o.optString("accountId").ifBlank { null }, null, false, 1L) to o
        }
        // Duplicate ids, or duplicate sourceSystem/sourceId pairs, reject the whole bundle instead
        // of letting a later row overwrite an earlier one.
        require(parsedContacts.map { it.first.id }.distinct().size == parsedContacts.size)
        require(parsedContacts.map { it.first.sourceSystem to it.first.sourceId }.distinct().size == parsedContacts.size)
        val parsedCalls = (0 until calls.length()).map { i ->
            val o = calls.getJSONObject(i)
            val started = o.getLong("startedAt")
            require(started > 0 && o.getString("id").isNotBlank())
            // A missing or non-positive endedAt becomes null, meaning no end time; otherwise it
            // must not precede startedAt.
            val ended = o.optLong("endedAt", 0L).takeIf { it > 0 }
            require(ended == null || ended >= o.getLong("startedAt"))
            val e164 = runCatching { PhoneNumbers.normalize(o.optString("phone"), "IT") }.getOrDefault("")
            CallRow(o.getString("id"), o.getString("sourceSystem"), o.getString("sourceId"), e164, o.getString("direction"), o.getString("result"), started, ended, 1L) to o
        }
        require(parsedCalls.map { it.first.pbxCallId }.distinct().size == parsedCalls.size)
        val favoriteIds = LinkedHashSet<String>()
        // The set drops blank and repeated favorite ids; an absent favorites array leaves it
        // empty.
        payload.optJSONArray("favorites")?.let { array -> for (i in 0 until array.length()) array.optString(i).takeIf(String::isNotBlank)?.let { favoriteIds += it } }
        val importedAt = System.currentTimeMillis()
        db.withTransaction {
            parsedContacts.forEach { (row, source) ->
                val existing = db.dao().contact(row.id)
                // Imported fields replace stored ones, but notes, durableReceipt, crmAccepted and
                // revision carry over from any existing row, so local edits survive a reimport.
                db.dao().putContact(row.copy(notes = existing?.notes.orEmpty(), durableReceipt = existing?.durableReceipt, crmAccepted = existing?.crmAccepted ?: false, revision = existing?.revision ?: 1))
                db.dao().putCache(CacheRow("import-contact:${row.id}", source.toString(), importedAt))
                val embeddedFavorite = source.optBoolean("favorite", false)
                val stableMatch = row.id in favoriteIds || row.sourceId in favoriteIds
                // Matches any favorite id longer than 8 characters that occurs inside the
                // contact's id or sourceId. For example, a nine-character favorite matches a
                // longer sourceId that contains it.
                val legacySubstringMatch = favoriteIds.any { id -> id.length > 8 && (row.id.contains(id) || row.sourceId.contains(id)) }
                // Merges into the stored user-contact JSON and keeps its other keys; unparsable
                // stored JSON is replaced by a new object. Here the flag is only ever set, never
                // cleared.
                if (embeddedFavorite || stableMatch || legacySubstringMatch) db.dao().putCache(CacheRow("user-contact:${row.id}", (db.dao().cache("user-contact:${row.id}")?.value?.let { runCatching { JSONObject(it) }.getOrNull() } ?: JSONObject()).put("favorite", true).toString(), importedAt))
            }
            parsedCalls.forEach { (row, source) -> db.dao().putCall(row); db.dao().putCache(CacheRow("import-call:${row.pbxCallId}", source.toString(), importedAt)) }
            // importFromAssetsIfNewer reads this record to skip a bundle that was already applied.
            db.dao().putCache(CacheRow("last-offline-import", JSONObject().put("sha256", digest(payloadBytes)).put("snapshotAt", payload.getString("snapshotAt")).put("contacts", parsedContacts.size).put("calls", parsedCalls.size).toString(), importedAt))
        }
        parsedContacts.forEach { require(db.dao().contact(it.first.id)?.sourceId == it.first.sourceId) }
        parsedCalls.forEach { require(db.dao().call(it.first.pbxCallId) == it.first) }
        // The totals count the whole database, so they include rows from earlier imports.
        return JSONObject().put("schemaVersion", "cyrodex.data-receipt.v1").put("sha256", digest(payloadBytes)).put("contacts", parsedContacts.size).put("calls", parsedCalls.size).put("missingOrInvalidPhone", parsedContacts.count { it.first.e164.isEmpty() }).put("totalContacts", db.dao().contactCount()).put("totalCalls", db.dao().callCount()).put("snapshotAt", payload.getString("snapshotAt"))
    }

    /** Imports the packaged bundle unless its SHA-256 was already imported and contacts exist; returns null on failure. */
    suspend fun importFromAssetsIfNewer(): JSONObject? = try {
        val input = context.assets.open("crm_seed_bundle.json"); val bytes = input.readBytes(); input.close()
        // Only the envelope's declared sha256 is read here; full validation happens inside import.
        val sha = JSONObject(String(bytes, Charsets.UTF_8)).getString("sha256")
        val previous = db.dao().cache("last-offline-import")
        // Skips when the last import record's text contains this digest and at least one contact
        // exists.
        if (previous != null && previous.value.contains(sha) && db.dao().contactCount() > 0) return null
        import(bytes)
    } catch (e: Exception) {
        // Any failure, validation included, returns null, the same value as a skip.
        null
    }

    /** Same as [importFromAssetsIfNewer]. */
    suspend fun importFromAssetsIfEmpty(): JSONObject? = importFromAssetsIfNewer()

    /** Imports the pending file from the no-backup directory, then writes its receipt and deletes the file. */
    suspend fun consumePrivate(): JSONObject? {
        val directory = File(context.noBackupFilesDir, "data-import")
        val source = File(directory, "incoming.json")
        if (!source.exists()) return null
        require(source.length() in 1..16_000_000L)
        val receipt = import(source.readBytes())
        val pending = File(directory, "receipt.pending")
        // The receipt is written under a pending name and then renamed, so receipt.json only ever
        // appears complete.
        pending.writeText(receipt.toString()); check(pending.renameTo(File(directory, "receipt.json")))
        // The input is deleted last, so a crash before this line leaves incoming.json in place to
        // be imported again on the next call.
        check(source.delete()); return receipt
    }
}
