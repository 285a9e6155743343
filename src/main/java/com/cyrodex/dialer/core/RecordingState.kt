/*
 * Immutable recording state for one call. start moves it from idle to active with a path, and
 * finalized ends it as finalized or failed.
 */
package com.cyrodex.dialer.core

data class RecordingState(
    val callId: String,
    val phase: RecordingPhase = RecordingPhase.IDLE,
    val privatePath: String? = null,
    val bytes: Long = 0,
) {
    /**
     * Throws IllegalStateException unless the state is idle and the matching call is connected,
     * then IllegalArgumentException without consent or with a blank path.
     */
    fun start(call: CallSession, consent: Boolean, path: String): RecordingState {
        check(phase == RecordingPhase.IDLE && call.id == callId && call.phase == CallPhase.CONNECTED)
        require(consent && path.isNotBlank()) { "Recording consent required" }
        return copy(phase = RecordingPhase.ACTIVE, privatePath = path)
    }

    fun finalized(actualBytes: Long, bothDirectionsVerified: Boolean): RecordingState {
        check(phase == RecordingPhase.ACTIVE)
        return copy(
            phase = if (actualBytes > 44 && bothDirectionsVerified) {
                RecordingPhase.FINALIZED
            } else {
                RecordingPhase.FAILED
            },
            bytes = actualBytes,
        )
    }
}
