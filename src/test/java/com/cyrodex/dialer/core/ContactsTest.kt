/*
 * Checks how a number's contact authority is decided from evidence in tiers, and whether the call
 * screen should offer save fields. The first test serves rows from a fake contacts provider and
 * runs the real PhoneContacts lookup. The second test builds evidence directly to show the tier
 * order and the cases that are ambiguous.
 */
package com.cyrodex.dialer.core

import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract
import com.cyrodex.dialer.TestHarness
import com.cyrodex.dialer.data.PhoneContacts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ContactsTest {
    /** The phone's contacts as Android's contacts provider serves them: lookup key and number as typed. */
    class Agenda : ContentProvider() {
        override fun onCreate() = true
        /**
         * Selection and arguments are ignored and every row is returned, so any match on the
         * number comes from PhoneContacts itself; each row fills two columns, which works only if
         * the query projects exactly two.
         */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
            MatrixCursor(projection).apply { rows.forEach { addRow(arrayOf(it.first, it.second)) } }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
        /**
         * Kept in the companion so a test can set rows before Robolectric creates the provider
         * instance.
         */
        companion object { var rows = listOf<Pair<String?, String>>() }
    }

    private val phone = "+390612345678"
    private val local = ContactEvidence("cyrodex-local", "local-1", phone, durableReceipt = "receipt-1")
    private val crm = ContactEvidence("crm", "crm-1", phone, accountId = "account-1", customerId = "IT100", crmAccepted = true)

    /**
     * Registers the provider under the contacts authority, then looks up the fixed number with
     * region IT.
     */
    private fun agenda(vararg rows: Pair<String?, String>): List<ContactEvidence> {
        Agenda.rows = rows.toList()
        Robolectric.setupContentProvider(Agenda::class.java, ContactsContract.AUTHORITY)
        return PhoneContacts(TestHarness.app).findExact(phone, "IT")
    }

    @Test fun aNumberSavedInThePhoneContactsNeedsNoSaveFields() {
        // Both ana rows match once normalised and collapse into one evidence; the row with no
        // lookup key is dropped even though its number matches.
        val evidence = agenda("ana" to "06 1234 5678", "ana" to "+39 06 12345678", "bob" to "333 1234567", null to "0612345678", "eve" to "not a number")
        assertEquals(listOf("ana"), evidence.map { it.sourceId })
        assertEquals(ContactAuthority.SAVED_AGENDA, Contacts.authority(phone, evidence))
        assertFalse(Contacts.showSaveFields(Contacts.authority(phone, evidence)))
        // Two different contacts with the same number make the agenda ambiguous.
        assertEquals(ContactAuthority.AMBIGUOUS, Contacts.authority(phone, agenda("ana" to "0612345678", "carl" to "06 12345678")))
    }

    @Test fun theHighestUnambiguousTierDecidesAndOnlyWeakTiersOfferSaving() {
        val agenda = ContactEvidence("android-agenda", "ana", phone)
        val history = ContactEvidence("history", "call-1", phone)
        // The tiers run from strongest to weakest: a local entry with a durable receipt, an
        // accepted CRM match, the phone agenda, and call history alone. CRM evidence with customer
        // DE100 or without acceptance does not count, and agenda evidence for another number is
        // ignored.
        val cases = listOf(
            listOf(local, crm, agenda, history) to ContactAuthority.SAVED_LOCAL,
            listOf(local.copy(durableReceipt = null), crm, history) to ContactAuthority.ACCEPTED_CRM,
            listOf(crm.copy(customerId = "DE100"), crm.copy(crmAccepted = false), agenda, history) to ContactAuthority.AGENDA,
            listOf(history, agenda.copy(e164 = "+390699999999")) to ContactAuthority.HISTORY_ONLY,
            emptyList<ContactEvidence>() to ContactAuthority.UNRESOLVED,
        )
        cases.forEach { (evidence, authority) -> assertEquals(authority, Contacts.authority(phone, evidence)) }
        // Save fields are offered only for AGENDA, HISTORY_ONLY and UNRESOLVED.
        assertEquals(listOf(false, false, true, true, true), cases.map { Contacts.showSaveFields(it.second) })
        // Two entries in any one tier make the number ambiguous.
        assertEquals(ContactAuthority.AMBIGUOUS, Contacts.authority(phone, listOf(local, local.copy(sourceId = "local-2"))))
        // Two CRM entries for different accounts make the result ambiguous even though a single
        // local entry sits above them.
        assertEquals(ContactAuthority.AMBIGUOUS, Contacts.authority(phone, listOf(local, crm, crm.copy(accountId = "account-2"))))
        // Two local entries sharing sourceId local-1 count as one, even with different receipts.
        assertEquals(ContactAuthority.SAVED_LOCAL, Contacts.authority(phone, listOf(local, local.copy(durableReceipt = "receipt-2"))))
        assertFalse(Contacts.showSaveFields(ContactAuthority.AMBIGUOUS))
        // The number must already be in E.164 form; a national number is rejected, not resolved.
        assertThrows(IllegalArgumentException::class.java) { Contacts.authority("0612345678", emptyList()) }
    }
}
