/*
 * Covers the recording upload path. RecordingUpload checks and queues a finalized recording, then
 * UploadWorker sends it through an enrolled API to a local trusted server. start sets up
 * WorkManager with a synchronous executor, a named Room database and the harness's recording
 * store, so the rows and files written by recording are the ones explicitlyQueue reads. runWorker
 * schedules unique work for each operation, releases its constraints and waits until the run
 * finishes or is re-enqueued, so a test can assert either success or retry.
 */
package com.cyrodex.dialer.sync

import androidx.room.Room
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.cyrodex.dialer.TestHarness
import com.cyrodex.dialer.data.DialerDatabase
import com.cyrodex.dialer.data.RecordingRow
import com.cyrodex.dialer.media.LocalRecordings
import com.cyrodex.server.CyrodexServer
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RecordingUploadTest {
    private val code = "r".repeat(43)
    private val files by lazy { LocalRecordings(TestHarness.app) }
    private lateinit var server: CyrodexServer
    private lateinit var db: DialerDatabase
    private lateinit var upload: RecordingUpload

    @Before fun start() {
        TestHarness.install()
        server = TestHarness.trustedServer(code)
        val api = TestHarness.enrolledApi(server, code)
        WorkManagerTestInitHelper.initializeTestWorkManager(TestHarness.app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        db = Room.databaseBuilder(TestHarness.app, DialerDatabase::class.java, "cyrodex-dialer.db").build()
        upload = RecordingUpload(db, files, api)
    }

    @After fun stop() {
        db.close()
        server.close()
    }

    /** A finalized recording of [size] bytes, as the call screen leaves it. */
    private fun recording(id: String, size: Int, state: String = "finalized"): ByteArray = runBlocking {
        val file = files.createPath()
        val bytes = Random.nextBytes(size).also { file.writeBytes(it) }
        db.dao().putRecording(RecordingRow(id, "call-$id", file.name, files.sha256(file), file.length(), state, bothVoicesVerified = true, recordingConsent = true))
        bytes
    }

    /**
     * Blocking wrapper that returns the operation id; validation exceptions propagate to
     * assertThrows.
     */
    private fun queue(id: String, consent: Boolean = true) = runBlocking { upload.explicitlyQueue(id, consent) }
    /**
     * The !! makes the test fail if no operation row exists for the id.
     */
    private fun row(operationId: String) = runBlocking { db.dao().operation(operationId)!! }

    /** Schedules the upload, lets its network constraint be met and waits for the run to end. */
    private fun runWorker(operationId: String): WorkInfo {
        UploadWorker.scheduleExplicit(TestHarness.app, operationId)
        val manager = WorkManager.getInstance(TestHarness.app)
        // Unique work is named after the operation id, and single() fails unless exactly one entry
        // was enqueued.
        val id = manager.getWorkInfosForUniqueWork("cyrodex-recording:$operationId").get().single().id
        WorkManagerTestInitHelper.getTestDriver(TestHarness.app)!!.setAllConstraintsMet(id)
        // A finished state covers success and failure; ENQUEUED with at least one counted attempt
        // means the worker asked to be retried.
        TestHarness.idle(15_000) { manager.getWorkInfoById(id).get()!!.let { it.state.isFinished || (it.state == WorkInfo.State.ENQUEUED && it.runAttemptCount > 0) } }
        return manager.getWorkInfoById(id).get()!!
    }

    @Test fun aQueuedRecordingIsUploadedInChunks() {
        // 2,621,440 bytes of data, which the server must receive as three chunks in order and mark
        // as completed.
        val bytes = recording("rec-1", 2 * 1024 * 1024 + 512 * 1024)
        val operationId = queue("rec-1")
        assertEquals(WorkInfo.State.SUCCEEDED, runWorker(operationId).state)
        assertEquals("succeeded", row(operationId).state)
        val received = server.recordings.values.single()
        assertEquals(3 to true, received.chunks to received.completed)
        assertArrayEquals(bytes, received.received.toByteArray())
    }

    @Test fun onlyConsentedUnchangedFinalizedRecordingsAreQueuedOnce() {
        recording("rec-2", 4096)
        // Left in the recording state, so queuing it must be refused.
        recording("rec-3", 4096, state = "recording")
        assertThrows(IllegalArgumentException::class.java) { queue("rec-2", consent = false) }
        assertThrows(IllegalArgumentException::class.java) { queue("rec-3") }
        // Queuing the same recording twice returns the same operation id and leaves a single
        // pending operation.
        assertEquals(queue("rec-2"), queue("rec-2"))
        assertEquals(1, runBlocking { db.dao().pending() }.size)
        // Appending one byte changes the file's hash, so the next queue attempt no longer matches
        // the stored SHA-256.
        files.resolve(runBlocking { db.dao().recording("rec-2") }!!.fileName).appendBytes(byteArrayOf(1))
        assertEquals("Recording integrity changed", assertThrows(IllegalStateException::class.java) { queue("rec-2") }.message)
    }

    @Test fun anUnreachableServerLeavesTheUploadQueuedForRetry() {
        recording("rec-4", 4096)
        val operationId = queue("rec-4")
        // The server is closed before the worker runs, so the upload fails at the network.
        server.close()
        val info = runWorker(operationId)
        // The operation returns to queued with upload_failed recorded, and WorkManager keeps the
        // work enqueued after one attempt.
        assertEquals("queued" to "upload_failed", row(operationId).let { it.state to it.failureCode })
        assertEquals(WorkInfo.State.ENQUEUED to 1, info.state to info.runAttemptCount)
    }
}
