/*
 * Tests SyncClient against a local trusted server, using an enrolled API and an in-memory Room
 * database that is new for each test. A change is queued with explicitlyQueue, sent by pushPending
 * and read back by pullPage, which keeps the sync cursor and the remote copy in the cache table.
 * The tests cover acknowledgement, refusal of a conflicting batch, and the checks on what may be
 * queued.
 */
package com.cyrodex.dialer.sync

import androidx.room.Room
import com.cyrodex.dialer.TestHarness
import com.cyrodex.dialer.data.DialerDatabase
import com.cyrodex.server.CyrodexServer
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SyncClientTest {
    private val code = "c".repeat(43)
    private lateinit var server: CyrodexServer
    private lateinit var db: DialerDatabase
    private lateinit var client: SyncClient

    @Before fun start() {
        TestHarness.install()
        server = TestHarness.trustedServer(code)
        val api = TestHarness.enrolledApi(server, code)
        db = Room.inMemoryDatabaseBuilder(TestHarness.app, DialerDatabase::class.java).build()
        client = SyncClient(db, api)
    }

    @After fun stop() {
        db.close()
        server.close()
    }

    /**
     * Minimal contact payload; the phone parameter lets a test pass a number without the leading
     * plus.
     */
    private fun contact(phone: String = "+390612345678") = JSONObject()
        .put("sourceId", "local-7").put("sourceSystem", "cyrodex-local").put("provenance", "durable_saved").put("phone", phone)

    @Test fun queuedChangesArePushedAcknowledgedAndPulledBack() = runBlocking {
        // Queued for entity contact-7 at base revision 0, with consent.
        val operationId = client.explicitlyQueue("contact", "contact-7", 0, contact(), consent = true)
        assertEquals("queued", db.dao().operation(operationId)!!.state)
        client.pushPending()
        assertEquals("succeeded", db.dao().operation(operationId)!!.state)
        // After one pushed change, pullPage returns false, the cursor reads "1", and the change is
        // cached under remote:contact:contact-7 with revision 1.
        assertFalse(client.pullPage())
        assertEquals("1", db.dao().cache("sync-cursor")!!.value)
        val change = JSONObject(db.dao().cache("remote:contact:contact-7")!!.value)
        assertEquals(1L, change.getLong("revision"))
        assertEquals("local-7", change.getJSONObject("data").getString("sourceId"))
    }

    @Test fun aRefusedBatchIsMarkedForReview() = runBlocking {
        // The server holds no revision 3 of this contact, so it refuses the batch as a conflict.
        val operationId = client.explicitlyQueue("contact", "contact-8", 3, contact(), consent = true)
        // The push throws ApiFailure with status 409, and the operation row is still updated
        // before the exception reaches the test.
        assertEquals(409, assertThrows(ApiFailure::class.java) { runBlocking { client.pushPending() } }.status)
        val row = db.dao().operation(operationId)!!
        assertEquals("needs_review" to "http_409", row.state to row.failureCode)
    }

    @Test fun onlyConsentedWellFormedChangesAreQueued() {
        // Every call uses the same entity id and base revision; only the kind, the data and
        // consent vary.
        val queue = { kind: String, data: JSONObject, consent: Boolean -> runBlocking { client.explicitlyQueue(kind, "contact-9", 0, data, consent) } }
        assertThrows(IllegalArgumentException::class.java) { queue("contact", contact(), false) }
        // A number without the leading plus is refused.
        assertThrows(IllegalArgumentException::class.java) { queue("contact", contact("0612345678"), true) }
        assertThrows(IllegalArgumentException::class.java) { queue("renewal", contact(), true) }
        // The unknown kind renewal is refused, and so is a note that carries a reviewStatus field.
        assertThrows(IllegalArgumentException::class.java) { queue("note", contact().put("reviewStatus", "approved"), true) }
    }
}
