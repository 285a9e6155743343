/*
 * Finds device contacts whose stored number, once normalized for a region, equals a given E.164
 * number, returning one evidence entry per lookup key.
 */
package com.cyrodex.dialer.data

import android.content.Context
import android.provider.ContactsContract
import com.cyrodex.dialer.core.ContactEvidence

class PhoneContacts(private val context: Context) {
    fun findExact(e164: String, region: String): List<ContactEvidence> {
        val uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI
        val projection = arrayOf(
            ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY,
            ContactsContract.CommonDataKinds.Phone.NUMBER
        )
        val matches = ArrayList<ContactEvidence>()
        // No selection: stored formats vary, so matching happens only after normalization; a null
        // cursor yields an empty list.
        context.contentResolver.query(uri, projection, null, null, null)?.use { c ->
            while (c.moveToNext()) {
                val source = c.getString(0) ?: continue
                // Unparseable or invalid numbers are skipped, not fatal.
                val number = runCatching { PhoneNumbers.normalize(c.getString(1), region) }.getOrNull() ?: continue
                if (number == e164 && source.isNotBlank()) matches.add(
                    ContactEvidence("android-agenda", source, number, providerVerified = true)
                )
            }
        }
        // Duplicate lookup keys keep their first match.
        return matches.distinctBy { it.sourceId }
    }
}
