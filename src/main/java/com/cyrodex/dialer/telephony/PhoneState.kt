/*
 * Immutable snapshot of a call's state; only callId, which may be null, and phase must be given,
 * and copy() derives updated states.
 */
package com.cyrodex.dialer.telephony

data class PhoneState(
    val callId: String?,
    val phase: String,
    val recording: Boolean = false,
    val error: String? = null,
    val remoteNumber: String? = null,
    val connectedAtElapsed: Long? = null,
    val connectedAtEpoch: Long? = null,
    val endedAtElapsed: Long? = null,
    val terminalStatus: String? = null,
)
