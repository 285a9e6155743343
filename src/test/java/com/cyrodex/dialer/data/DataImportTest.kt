/*
 * Tests the offline-data import two ways. Through ImportDataActivity, a bundle returned from the
 * document picker is previewed with its counts and imported, or refused when its digest is wrong.
 * Through DataImporter directly, start-up imports the packaged bundle once into an empty database,
 * then consumes a bundle left in the private import folder. Bundles are built here as an outer
 * JSON holding a Base64 payload and that payload's SHA-256.
 */
package com.cyrodex.dialer.data

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.cyrodex.dialer.ImportDataActivity
import java.io.ByteArrayInputStream
import java.io.File
import java.security.MessageDigest
import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DataImportTest {
    @get:Rule val compose = createAndroidComposeRule<ImportDataActivity>()
    private val app get() = compose.activity.application

    /** DatabaseProvider keeps its database for the process; each test starts on its own files. */
    @Before fun freshDatabase() {
        // The field is private, so reflection clears it.
        DatabaseProvider::class.java.getDeclaredField("database").apply { isAccessible = true }.set(DatabaseProvider, null)
    }

    private fun bundle(contacts: Int, sha256: String? = null): ByteArray {
        // Contact n gets phone +39 02 0000 00nn, so contact 3 is stored as +390200000003; the
        // single call uses contact 1's number.
        val payload = JSONObject().put("schemaVersion", "cyrodex.offline-data.v1").put("snapshotAt", "2025-02-01T10:00:00Z")
            .put("contacts", JSONArray((1..contacts).map { JSONObject().put("id", "t-$it").put("sourceSystem", "test").put("sourceId", "s-$it").put("name", "Person $it").put("phone", "+39 02 0000 00%02d".format(it)) }))
            .put("calls", JSONArray().put(JSONObject().put("id", "c-1").put("sourceSystem", "test").put("sourceId", "sc-1").put("phone", "+39 02 0000 0001").put("direction", "incoming").put("result", "answered").put("startedAt", 1_700_000_000_000)))
            .toString().toByteArray()
        // Lowercase hex of the payload's SHA-256, unless a digest is passed in to make the check
        // fail.
        val digest = sha256 ?: MessageDigest.getInstance("SHA-256").digest(payload).joinToString("") { "%02x".format(it) }
        return JSONObject().put("schemaVersion", "cyrodex.offline-bundle.v1").put("payloadBase64", Base64.getEncoder().encodeToString(payload))
            .put("sha256", digest).toString().toByteArray()
    }

    /** Answers the document picker the activity opens with [bytes], as a document provider would. */
    private fun choose(bytes: ByteArray) {
        // The URI varies with the content hash, so each bundle registers its own stream.
        val uri = Uri.parse("content://test.documents/bundle-${bytes.contentHashCode()}")
        shadowOf(compose.activity.contentResolver).registerInputStream(uri, ByteArrayInputStream(bytes))
        compose.onNodeWithText("Choose bundle").performClick()
        // The click must have started an ACTION_OPEN_DOCUMENT request; answering it with RESULT_OK
        // and the URI completes the pick.
        val request = shadowOf(compose.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
        shadowOf(compose.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    /** The button, not the screen title of the same text. */
    private val importButton = hasText("Import data") and hasClickAction()

    private fun waitForText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test fun chosenBundleShowsItsCountsAndImports() {
        choose(bundle(3))
        // The preview shows the payload's counts and snapshot time before anything is imported.
        waitForText("3 contacts · 1 calls · Snapshot 2025-02-01T10:00:00Z")
        compose.onNode(importButton).performClick()
        waitForText("Imported 3 contacts and 1 calls")
        runBlocking {
            val dao = DatabaseProvider.get(app).dao()
            assertEquals("+390200000003", dao.contact("t-3")?.e164)
            assertEquals("+390200000001", dao.call("c-1")?.e164)
        }
    }

    @Test fun bundleWithWrongDigestImportsNothing() {
        // The given digest replaces the computed one, so the check fails: no Import button appears
        // and the database stays empty.
        choose(bundle(2, sha256 = "0".repeat(64)))
        waitForText("Invalid or unavailable bundle · Nothing imported")
        assertEquals(0, compose.onAllNodes(importButton).fetchSemanticsNodes().size)
        assertEquals(0, runBlocking { DatabaseProvider.get(app).dao().contactCount() })
    }

    /** The start-up import as runOfflineImport runs it: the packaged bundle once, then the private file. */
    @Test fun startUpImportsPackagedBundleOnceThenConsumesThePrivateFile() = runBlocking {
        val importer = DataImporter(app)
        // The packaged bundle holds 5 contacts and 4 calls; a second call returns null once the
        // database is no longer empty.
        val packaged = importer.importFromAssetsIfEmpty()!!
        assertEquals(listOf(5, 4), listOf(packaged.getInt("contacts"), packaged.getInt("calls")))
        assertNull(importer.importFromAssetsIfEmpty())
        val directory = File(app.noBackupFilesDir, "data-import").apply { mkdirs() }
        File(directory, "incoming.json").writeBytes(bundle(2))
        // consumePrivate reads incoming.json, deletes it and writes the same receipt it returns to
        // receipt.json.
        val receipt = importer.consumePrivate()!!
        assertFalse(File(directory, "incoming.json").exists())
        assertEquals(receipt.toString(), File(directory, "receipt.json").readText())
        // Totals cover both imports: 5 + 2 contacts and 4 + 1 calls.
        assertEquals(listOf(7, 5), listOf(receipt.getInt("totalContacts"), receipt.getInt("totalCalls")))
        // With the file gone there is nothing to consume, so the result is null.
        assertNull(importer.consumePrivate())
    }
}
