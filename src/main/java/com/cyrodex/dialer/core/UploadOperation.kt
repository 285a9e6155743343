/*
 * Tracks a consented recording upload as an immutable value whose steps return copies.
 * explicitlyQueue creates it, acknowledge advances the offset, completeReceipt marks success once
 * all bytes are acknowledged, and failed requeues or flags review.
 */
package com.cyrodex.dialer.core

import java.util.UUID
import kotlin.text.Regex

/** Explicitly queued upload of a recording, tracked by acknowledged byte offsets and a server receipt. */
data class UploadOperation(
    val id: String, val recordingId: String, val sha256: String, val bytes: Long,
    val acknowledgedBytes: Long = 0, val state: OperationState = OperationState.QUEUED,
) {
    init { require(id.isNotBlank() && recordingId.isNotBlank() && bytes > 0 && sha256.matches(Regex("[a-f0-9]{64}"))) }
    fun acknowledge(operationId: String, hash: String, offset: Long): UploadOperation {
        require(operationId == id && hash == sha256 && acknowledgedBytes <= offset && offset <= bytes) { "Receipt mismatch" }
        // Offsets may repeat but never go backward; a full offset moves state to RUNNING, a
        // partial one keeps it QUEUED, e.g. 512 of 1024 stays QUEUED.
        return copy(acknowledgedBytes = offset, state = if (offset == bytes) OperationState.RUNNING else OperationState.QUEUED)
    }
    fun completeReceipt(operationId: String, hash: String, serverStatus: String): UploadOperation {
        require(operationId == id && hash == sha256 && acknowledgedBytes == bytes && serverStatus == "uploaded")
        return copy(state = OperationState.SUCCEEDED)
    }
    /**
     * Revocation or conflict needs review; any other failure returns to QUEUED without resetting
     * acknowledgedBytes.
     */
    fun failed(revokedOrConflict: Boolean) = copy(state = if (revokedOrConflict) OperationState.NEEDS_REVIEW else OperationState.QUEUED)
    companion object {
        fun explicitlyQueue(recordingId: String, hash: String, bytes: Long, consent: Boolean): UploadOperation {
            require(consent) { "Explicit upload required" }
            return UploadOperation(UUID.randomUUID().toString(), recordingId, hash, bytes)
        }
    }
}
