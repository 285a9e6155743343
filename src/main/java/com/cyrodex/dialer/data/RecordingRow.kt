/*
 * Describes one stored recording tied to a call; the digest may be absent, and upload consent
 * defaults to false.
 */
package com.cyrodex.dialer.data

data class RecordingRow(
    val id: String,
    val callId: String,
    val fileName: String,
    val sha256: String?,
    val bytes: Long,
    val state: String,
    val bothVoicesVerified: Boolean,
    val recordingConsent: Boolean,
    val uploadConsent: Boolean = false
)
