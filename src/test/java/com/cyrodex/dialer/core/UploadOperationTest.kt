/*
 * Exercises UploadOperation as a checked state machine: queuing needs consent and a valid
 * recording, byte acknowledgements must name the operation's id and hash, and a matching receipt
 * ends it. Each step returns a new operation, so an earlier value stays usable after a later step
 * throws.
 */
package com.cyrodex.dialer.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class UploadOperationTest {
    /**
     * Sixty-four lowercase characters, the length of a hex SHA-256 digest; the uppercase form is
     * refused below.
     */
    private val hash = "a".repeat(64)

    @Test fun anExplicitUploadIsAcknowledgedThenCompleted() {
        val queued = UploadOperation.explicitlyQueue("rec-1", hash, 1000, consent = true)
        // 400 of 1000 bytes leaves it QUEUED; only the full 1000 moves it to RUNNING, and only
        // then does an uploaded receipt complete it.
        val partial = queued.acknowledge(queued.id, hash, 400)
        assertEquals(OperationState.QUEUED to 400L, partial.state to partial.acknowledgedBytes)
        val sent = partial.acknowledge(queued.id, hash, 1000)
        assertEquals(OperationState.RUNNING, sent.state)
        assertEquals(OperationState.SUCCEEDED, sent.completeReceipt(queued.id, hash, "uploaded").state)
    }

    @Test fun receiptsMustMatchAndFailuresKeepTheOffset() {
        val operation = UploadOperation.explicitlyQueue("rec-1", hash, 1000, consent = true).let { it.acknowledge(it.id, hash, 400) }
        // Repeating the same offset is accepted and changes nothing.
        assertEquals(400L, operation.acknowledge(operation.id, hash, 400).acknowledgedBytes)
        // Each must throw: an offset going back or past the size, another id or hash, a receipt
        // before all bytes, or a receipt status other than uploaded.
        listOf(
            { operation.acknowledge(operation.id, hash, 399) }, { operation.acknowledge(operation.id, hash, 1001) },
            { operation.acknowledge("other", hash, 500) }, { operation.acknowledge(operation.id, "b".repeat(64), 500) },
            { operation.completeReceipt(operation.id, hash, "uploaded") },
            { operation.acknowledge(operation.id, hash, 1000).completeReceipt(operation.id, hash, "queued") },
        ).forEach { assertThrows(IllegalArgumentException::class.java) { it() } }
        // A failure keeps the 400 acknowledged bytes; a revoked or conflicting one goes to review,
        // any other back to the queue.
        assertEquals(OperationState.NEEDS_REVIEW to 400L, operation.failed(revokedOrConflict = true).let { it.state to it.acknowledgedBytes })
        assertEquals(OperationState.QUEUED to 400L, operation.failed(revokedOrConflict = false).let { it.state to it.acknowledgedBytes })
    }

    @Test fun queuingNeedsConsentAndAValidRecording() {
        assertThrows(IllegalArgumentException::class.java) { UploadOperation.explicitlyQueue("rec-1", hash, 1000, consent = false) }
        assertThrows(IllegalArgumentException::class.java) { UploadOperation.explicitlyQueue("rec-1", "A".repeat(64), 1000, consent = true) }
        assertThrows(IllegalArgumentException::class.java) { UploadOperation.explicitlyQueue("rec-1", hash, 0, consent = true) }
        assertNotEquals(UploadOperation.explicitlyQueue("rec-1", hash, 1000, true).id, UploadOperation.explicitlyQueue("rec-1", hash, 1000, true).id)
    }
}
