/*
 * Checks the contacts screen and the call-history data layer against an in-memory Room database.
 * It covers adding, validating, editing and favouriting contacts through ContactsSection and
 * ContactFeatures, the overlay kept for imported rows, and HistoryPagingSource paging newest-first
 * with and without a number query. Favourite state is read back from the DAO's user-contact cache
 * entry, not from the contact row.
 */
package com.cyrodex.dialer.data

import android.app.Application
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.paging.PagingSource
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.cyrodex.dialer.ContactsSection
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ContactsHistoryTest {
    private val compose = createComposeRule()

    /** The compose rule hosts its content in ComponentActivity, which the app's manifest does not declare. */
    @get:Rule val rules: RuleChain = RuleChain.outerRule { base, _ ->
        object : Statement() {
            // Registering the activity has to happen before the compose rule launches it, which is
            // why this statement is the outer rule.
            override fun evaluate() {
                val app = ApplicationProvider.getApplicationContext<Application>()
                shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
                base.evaluate()
            }
        }
    }.around(compose)
    /**
     * JUnit makes a new instance for each test, so each test starts on an empty database.
     */
    private val db = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext(), DialerDatabase::class.java).build()

    /**
     * Parses the cached user-contact entry for id as JSON and asks ContactFeatures whether it
     * marks a favourite; a missing entry passes null.
     */
    private fun favorite(id: String) = runBlocking { ContactFeatures.favorite(db.dao().cache("user-contact:$id")?.value?.let(::JSONObject)) }

    @Test fun addRefusesAnInvalidPhoneThenSavesAndFavourites() {
        var status = ""
        compose.setContent {
            Column {
                val contacts by db.dao().contacts().collectAsState(emptyList())
                // The last callback keeps the status message the section reports, checked after
                // saving.
                ContactsSection(contacts, emptyMap(), db, {}, {}, { status = it })
            }
        }
        compose.onNodeWithContentDescription("Add contact").performClick()
        // Text fields in order: the search field, then the editor's name, phone, company, role, notes.
        val fields = compose.onAllNodes(hasSetTextAction())
        fields[1].performTextInput("Alice Example")
        fields[2].performTextInput("12")
        compose.onNodeWithText("Save").performClick()
        compose.onNodeWithText("Enter a valid phone number").assertExists()
        assertEquals(0, runBlocking { db.dao().contactCount() })
        fields[2].performTextReplacement("02 0000 0001")
        compose.onNodeWithText("Save").performClick()
        // The national number is stored and shown in E.164 with the Italian prefix: 02 0000 0001
        // becomes +390200000001.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("+390200000001").fetchSemanticsNodes().isNotEmpty() }
        assertEquals("Contact saved", status)
        val id = runBlocking { db.dao().contactsFor("+390200000001").single().id }
        compose.onNodeWithContentDescription("Toggle favorite").performClick()
        // Poll the cache until the toggle has been stored as a favourite.
        compose.waitUntil(10_000) { favorite(id) }
    }

    @Test fun editsPersistAndImportedRowsKeepTheirStoredValues() = runBlocking {
        val created = ContactFeatures.save(db, null, "Bruno", "+39 02 0000 0002", "", "", "")
        // Passing the stored row makes this an edit of the same id; after a create and one edit
        // the revision is 2.
        ContactFeatures.save(db, db.dao().contact(created.id), "Bruno Placeholder", "06 0000 0003", "Call after 3", "", "")
        val stored = db.dao().contact(created.id)!!
        assertEquals(listOf("Bruno Placeholder", "+390600000003", "Call after 3", 2L), listOf(stored.name, stored.e164, stored.notes, stored.revision))
        ContactFeatures.setFavorite(db, created.id, true)
        assertEquals(true, favorite(created.id))
        // An imported row stays as imported; the edit is an overlay in its user metadata.
        val imported = ContactRow("imp-1", "crm", "crm-1", "+390200000005", "Crm Name", "", null, null, null, false, 1L)
        db.dao().putContact(imported)
        assertEquals("Local Name", ContactFeatures.save(db, imported, "Local Name", "+39 02 0000 0005", "", "", "").name)
        assertEquals(imported, db.dao().contact("imp-1"))
        // A row whose id is not stored is refused rather than created.
        assertThrows(IllegalArgumentException::class.java) {
            runBlocking { ContactFeatures.save(db, imported.copy(id = "gone"), "X", "+39 02 0000 0006", "", "", "") }
        }
        // runBlocking takes the type of its last expression; Unit keeps the test method returning
        // Unit as JUnit needs.
        Unit
    }

    /**
     * Drives the source as Paging would: a Refresh with no key, then Appends with each page's
     * nextKey until it is null, collecting call ids in order; a non-Page result fails the cast.
     */
    private suspend fun pages(source: HistoryPagingSource, size: Int): List<String> {
        val out = mutableListOf<String>()
        var key: HistoryPageKey? = null
        do {
            val params: PagingSource.LoadParams<HistoryPageKey> = if (key == null) PagingSource.LoadParams.Refresh(null, size, false) else PagingSource.LoadParams.Append(key, size, false)
            val page = source.load(params) as PagingSource.LoadResult.Page
            out += page.data.map { it.pbxCallId }
            key = page.nextKey
        } while (key != null)
        return out
    }

    @Test fun historyPagesNewestFirstWithAndWithoutAQuery() = runBlocking {
        // Pairs of calls share a start time; every third call went to a Rome number.
        val calls = (1..100).map { CallRow("call-%03d".format(it), "test", "s$it", if (it % 3 == 0) "+390600000003" else "+390200000001", "incoming", "answered", 1_000L * (it / 2), null, 1) }
        // Random insertion order makes the expected order come from the query alone.
        calls.shuffled().forEach { db.dao().putCall(it) }
        // Ties break on the id descending, so this list is simply call-100 down to call-001.
        val newestFirst = calls.sortedWith(compareByDescending<CallRow> { it.startedAt }.thenByDescending { it.pbxCallId }).map { it.pbxCallId }
        // Pages of 30 take four loads: 30, 30, 30 and 10.
        assertEquals(newestFirst, pages(HistoryPagingSource(db), 30))
        // Only the 33 Rome calls match +3906; pages of 7 take five loads, the last holding 5.
        assertEquals(newestFirst.filter { it.removePrefix("call-").toInt() % 3 == 0 }, pages(HistoryPagingSource(db, "+3906"), 7))
        // The offset is the position in the unfiltered newest-first list, so call-050 sits at
        // index 50.
        assertEquals(newestFirst.indexOf("call-050"), db.dao().historyOffsetFor("call-050"))
        assertEquals(null, db.dao().historyOffsetFor("missing"))
    }
}
