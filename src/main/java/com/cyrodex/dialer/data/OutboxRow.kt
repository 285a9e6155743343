/*
 * Holds one outbox operation for an entity; new rows start "queued" at offset 0 with no failure
 * code.
 */
package com.cyrodex.dialer.data

data class OutboxRow(
    val operationId: String,
    val kind: String,
    val entityId: String,
    val payload: String,
    val baseRevision: Long,
    val state: String = "queued",
    val serverRecordingId: String? = null,
    val offset: Long = 0,
    val failureCode: String? = null
)
