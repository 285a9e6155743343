/*
 * Describes one call with its source, number, direction, result, start time and revision; endedAt
 * may be null.
 */
package com.cyrodex.dialer.data

data class CallRow(
    val pbxCallId: String,
    val sourceSystem: String,
    val sourceId: String,
    val e164: String,
    val direction: String,
    val result: String,
    val startedAt: Long,
    val endedAt: Long?,
    val revision: Long,
)
