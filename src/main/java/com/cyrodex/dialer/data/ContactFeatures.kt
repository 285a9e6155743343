/*
 * Builds the contact lists and caller labels the dialer shows, merging each stored contact row
 * with per-contact user metadata (JSON cached under "user-contact:<id>") and an optional imported
 * JSON record. The displayed method overlays user fields on a row and picks a name that is not
 * just a phone number. The snapshot method then groups displayed rows by phone and by person
 * identity, choosing one representative per group, and precomputes the filter lists. Label and
 * edit lookups either read a snapshot's maps or recompute from raw lists. Writes read, merge and
 * rewrite the metadata JSON inside a Room transaction, and that metadata feeds back into
 * displayed.
 */
package com.cyrodex.dialer.data

import androidx.room.withTransaction
import com.cyrodex.dialer.ContactAvailabilityStatus
import org.json.JSONObject
import java.util.UUID

internal object ContactFeatures {
    /**
     * Matches strings made only of digits, plus, parentheses, dots, spaces, slashes and hyphens,
     * so names that look like numbers can be spotted.
     */
    private val phoneNamePattern = Regex("""[+0-9(). /-]+""")
    /**
     * E.164 shape: a plus, a non-zero first digit, then 6 to 14 more digits; "+390612345678"
     * matches, "+0612345" does not.
     */
    private val e164Pattern = Regex("""\+[1-9][0-9]{6,14}""")

    /**
     * Rows merge only when their imported records share a non-blank canonicalPersonKey; every
     * other row is its own identity, keyed by id.
     */
    private fun identity(contact: ContactRow, imported: Map<String, JSONObject>): String {
        val person = imported[contact.id]?.optString("canonicalPersonKey").orEmpty()
        return if (person.isNotBlank()) "person:$person" else "identity:${contact.id}"
    }

    /**
     * false sorts before true, so the negated keys put favorites first, then rows from
     * "crm.contactUniverse", then the smallest id. minWith throws on an empty list, but callers
     * pass only non-empty groupBy groups.
     */
    private fun representative(
        contacts: List<ContactRow>,
        metadata: Map<String, JSONObject?>,
        imported: Map<String, JSONObject>,
    ): ContactRow = contacts.minWith(
        compareBy<ContactRow> { !favorite(metadata[it.id]) }
            .thenBy { imported[it.id]?.optString("sourceDataset") != "crm.contactUniverse" }
            .thenBy { it.id },
    )

    fun snapshot(
        contacts: List<ContactRow>,
        users: Map<String, JSONObject?>,
        imported: Map<String, JSONObject>,
    ): ContactSnapshot {
        val sourceById = contacts.associateBy { it.id }
        val display = contacts.associate { it.id to displayed(it, users[it.id], imported[it.id]) }
        val editable = linkedMapOf<String, ContactRow>()
        val labels = linkedMapOf<String, String>()
        // A number gets a label and an editable row only when all displayed rows carrying it
        // resolve to one identity; two different people sharing a number leave it unlabeled, so
        // label lookups fall back to the raw phone.
        display.values.filter { it.e164.isNotBlank() }.groupBy { it.e164 }.forEach { (phone, rows) ->
            if (rows.map { identity(it, imported) }.distinct().size == 1) {
                val row = representative(rows, users, imported)
                // Stores the source row rather than the displayed copy, so edits start from stored
                // values.
                sourceById[row.id]?.let { editable[phone] = it }
                labels[phone] = row.name
            }
        }
        // One representative per identity. The sort puts "Unknown contact" last and favorites
        // first, then orders by case-insensitive name and id.
        val representatives = display.values.groupBy { identity(it, imported) }.values
            .map { representative(it, users, imported) }
        val allSorted = representatives.sortedWith(
            compareBy<ContactRow> { it.name == "Unknown contact" }
                .thenBy { !favorite(users[it.id]) }
                .thenBy { it.name.lowercase() }
                .thenBy { it.id },
        )
        // "All" and "Hotels" keep only valid E.164 numbers and "Directory" keeps the rest, so All
        // and Directory split allSorted between them; Favorites and Clients ignore the phone
        // format.
        val phoneAll = allSorted.filter { e164Pattern.matches(it.e164) }
        return ContactSnapshot(
            sourceById = sourceById,
            displayedById = display,
            editableByPhone = editable,
            labelsByPhone = labels,
            representativeRows = representatives,
            defaultRowsByFilter = mapOf(
                "All" to phoneAll,
                "Favorites" to allSorted.filter { favorite(users[it.id]) },
                "Clients" to allSorted.filter { contact ->
                    imported[contact.id]?.let { it.optString("category") == "confirmed_client" && it.optBoolean("hotel") } == true
                },
                "Hotels" to phoneAll.filter { imported[it.id]?.optBoolean("hotel") == true },
                "Directory" to allSorted.filter { !e164Pattern.matches(it.e164) },
            ),
        )
    }

    /**
     * Valid E.164 input passes unchanged; anything else is normalized for region "IT", and a
     * normalization failure yields null instead of throwing.
     */
    fun lookupPhone(phone: String): String? =
        if (e164Pattern.matches(phone)) phone else runCatching { PhoneNumbers.normalize(phone, "IT") }.getOrNull()

    fun resolvePhoneLabel(phone: String, snapshot: ContactSnapshot): String {
        if (phone.isBlank()) return "Unknown caller"
        if (snapshot.labelsByPhone.isEmpty()) return phone
        return lookupPhone(phone)?.let { snapshot.labelsByPhone[it] } ?: phone
    }

    fun editableFor(phone: String, snapshot: ContactSnapshot): ContactRow? {
        if (snapshot.editableByPhone.isEmpty()) return null
        return lookupPhone(phone)?.let { snapshot.editableByPhone[it] }
    }

    /**
     * Strips the key prefix to get the contact id; unparsable JSON maps to null, which later reads
     * as no metadata and not a favorite.
     */
    fun metadata(rows: List<CacheRow>): Map<String, JSONObject?> =
        rows.associate { it.key.removePrefix("user-contact:") to runCatching { JSONObject(it.value) }.getOrNull() }

    fun displayed(
        row: ContactRow,
        user: JSONObject?,
        imported: JSONObject? = null,
    ): ContactRow {
        // The presence of "phone" wins even when it is blank, so user metadata can override the
        // stored number.
        val phone = if (user?.has("phone") == true) user.optString("phone") else row.e164
        // A candidate name matching any of these numbers is rejected. For example, row name "+39
        // 06 1234" with e164 "+39061234" falls through to "Unknown contact" when nothing else
        // qualifies.
        val phones = listOf(phone, row.e164, imported?.optString("phone").orEmpty()).filter(String::isNotBlank)
        val account = imported?.optString("entityKind") == "account" || imported?.optBoolean("hotel") == true
        // Name priority is user, imported, stored row, then company for accounts (entityKind
        // "account" or hotel).
        val candidate = meaningfulName(phones, user?.optString("name"))
            ?: meaningfulName(phones, imported?.optString("name"))
            ?: meaningfulName(phones, row.name)
            ?: if (account) meaningfulName(phones, detail("company", user, imported)) else null
        return row.copy(
            e164 = phone,
            name = candidate ?: "Unknown contact",
            notes = if (user?.has("notes") == true) user.optString("notes") else row.notes,
        )
    }

    private fun meaningfulName(knownPhones: List<String>, candidate: String?): String? {
        val name = candidate?.trim() ?: return null
        return name.takeIf { it.isNotEmpty() && !isPhoneName(it, knownPhones) }
    }

    private fun isPhoneName(name: String, phones: List<String>): Boolean {
        if (!phoneNamePattern.matches(name)) return false
        val digits = name.filter(Char::isDigit)
        if (digits.isEmpty()) return false
        // Raw digits are compared first. "06 12345678" gives "0612345678", which differs from
        // "+390612345678"'s digits, so both are then normalized for "IT" and compared.
        if (phones.any { phone -> phone.filter(Char::isDigit) == digits }) return true
        val normalized = runCatching { PhoneNumbers.normalize(name, "IT") }.getOrNull() ?: return false
        return phones.any { phone ->
            phone == normalized || runCatching { PhoneNumbers.normalize(phone, "IT") }.getOrNull() == normalized
        }
    }

    /**
     * Null when the number has no entry, so the row shows no status at all.
     */
    fun availabilityStatus(phone: String, availability: Map<String, ContactAvailabilityStatus>): ContactAvailabilityStatus? =
        availability[phone]

    /**
     * First letters of the first two words, uppercased; "?" for a blank name.
     */
    fun initials(name: String): String =
        name.trim().split(Regex("\\s+")).filter(String::isNotEmpty).take(2)
            .joinToString("") { it.first().uppercase() }.ifEmpty { "?" }

    /**
     * Splits avatars between two colour pairs by id, so a contact keeps its colour across lists.
     */
    fun avatarSelected(id: String): Boolean = (id.hashCode() and 1) == 0

    /**
     * Integer division floors, so 150000 ms gives "2 min ago"; future timestamps clamp to 0.
     */
    fun minutesAgo(epochMillis: Long): String =
        "${((System.currentTimeMillis() - epochMillis) / 60_000).coerceAtLeast(0)} min ago"

    fun favorite(user: JSONObject?): Boolean = user?.optBoolean("favorite", false) ?: false

    /**
     * A user key that is present wins even when empty, which lets the user blank an imported
     * value.
     */
    fun detail(key: String, user: JSONObject?, imported: JSONObject?): String =
        if (user?.has(key) == true) user.optString(key) else imported?.optString(key).orEmpty()

    /**
     * Accounts show the reference contact's name and role, others show company and role. Blanks
     * and entries equal to the primary name are dropped, duplicates are removed, and the rest are
     * joined with " · ".
     */
    fun identitySecondary(user: JSONObject?, imported: JSONObject?, primaryName: String): String{
        val account = imported?.optString("entityKind") == "account" || imported?.optBoolean("hotel") == true
        val sources = if (account) listOf(
            imported?.optString("referenceContactName").orEmpty(),
            imported?.optString("referenceContactRole").orEmpty(),
        ) else listOf(detail("company", user, imported), detail("role", user, imported))
        return sources.filter { it.isNotBlank() && it != primaryName }.distinct().joinToString(" · ")
    }

    /**
     * Snapshot-free path that recomputes displayed rows per call.
     */
    fun resolvePhoneLabel(phone: String, contacts: List<ContactRow>, users: Map<String, JSONObject?>, imported: Map<String, JSONObject> = emptyMap()): String {
        if (phone.isBlank()) return "Unknown caller"
        val contact = editableFor(phone, contacts, users, imported)
        return contact?.let { displayed(it, users[it.id], imported[it.id]).name } ?: phone
    }

    /**
     * Unlike lookupPhone, this always normalizes. It matches against displayed numbers, so
     * user-edited phones count. No matches or several identities give null; otherwise it uses the
     * same ordering as representative.
     */
    fun editableFor(phone: String, contacts: List<ContactRow>, users: Map<String, JSONObject?>, imported: Map<String, JSONObject>): ContactRow? {
        val normalized = runCatching { PhoneNumbers.normalize(phone, "IT") }.getOrNull() ?: return null
        val matches = contacts.filter { displayed(it, users[it.id], imported[it.id]).e164 == normalized }
        if (matches.groupBy { identity(it, imported) }.size != 1) return null
        return matches.sortedWith(compareBy<ContactRow> { !favorite(users[it.id]) }.thenBy { imported[it.id]?.optString("sourceDataset") != "crm.contactUniverse" }.thenBy { it.id }).firstOrNull()
    }

    /**
     * require throws IllegalArgumentException for an unknown id. Existing metadata keys are kept
     * and only "favorite" is replaced. The check re-reads the cache, and any exception inside
     * withTransaction rolls the write back.
     */
    suspend fun setFavorite(db: DialerDatabase, id: String, value: Boolean) {
        db.withTransaction {
            require(db.dao().contact(id) != null)
            val previous = db.dao().cache("user-contact:$id")?.let { JSONObject(it.value) } ?: JSONObject()
            db.dao().putCache(CacheRow("user-contact:$id", previous.put("favorite", value).toString(), System.currentTimeMillis()))
            check(favorite(db.dao().cache("user-contact:$id")!!.value.let(::JSONObject)) == value) { "Favorite was not saved" }
        }
    }

    suspend fun setNotes(db: DialerDatabase, id: String, value: String){
        db.withTransaction {
            require(db.dao().contact(id) != null) { "Contact unavailable" }
            val previous = db.dao().cache("user-contact:$id")?.let { JSONObject(it.value) } ?: JSONObject()
            db.dao().putCache(CacheRow("user-contact:$id", previous.put("notes", value).toString(), System.currentTimeMillis()))
            // getString throws if "notes" is absent, which also aborts the transaction.
            check(db.dao().cache("user-contact:$id")!!.value.let(::JSONObject).getString("notes") == value) { "Notes persistence unavailable" }
        }
    }

    suspend fun save(
        db: DialerDatabase,
        old: ContactRow?,
        name: String,
        phone: String,
        notes: String,
        company: String,
        role: String,
    ): ContactRow {
        // The name and phone are validated before the transaction opens; a normalize failure
        // propagates to the caller.
        if (name.trim().isEmpty()) throw IllegalArgumentException("Enter a contact name")
        val canonical = PhoneNumbers.normalize(phone, "IT")
        return db.withTransaction {
            val id = old?.id ?: UUID.randomUUID().toString()
            val currentContact = old?.let { db.dao().contact(it.id) }
            // Editing a contact that has since been removed fails rather than recreating it under
            // the old id.
            if (old != null && currentContact == null) throw IllegalArgumentException("Contact unavailable")
            val currentMetadata = db.dao().cache("user-contact:$id")?.let { JSONObject(it.value) } ?: JSONObject()
            val updatedMetadata = currentMetadata.put("name", name.trim()).put("phone", canonical).put("notes", notes).put("company", company.trim()).put("role", role.trim())
            val base = currentContact ?: ContactRow(id, "cyrodex-local", id, canonical, name.trim(), notes, UUID.randomUUID().toString(), null, null, false, 1L)
            // Only new contacts or "cyrodex-local" rows are rewritten in the contact table, with
            // the revision bumped (3 becomes 4). Rows from other sources keep their stored values,
            // and the edit lives only in the metadata overlay.
            if (currentContact == null || currentContact.sourceSystem == "cyrodex-local") {
                db.dao().putContact(base.copy(e164 = canonical, name = name.trim(), notes = notes, revision = currentContact?.let { 1L + it.revision } ?: 1L))
            }
            db.dao().putCache(CacheRow("user-contact:$id", updatedMetadata.toString(), System.currentTimeMillis()))
            // Overlays the new metadata on the pre-update row, so the returned name, phone and
            // notes reflect the edit for non-local rows too.
            displayed(base, updatedMetadata)
        }
    }
}
