/*
 * Decides whether audio routing may change: only in the connecting, connected or held phases, and
 * only when the request and current call ids match.
 */
package com.cyrodex.dialer.core

object CallAudioSession {
    fun canSwitch(phase: String): Boolean =
        phase == "connecting" || phase == "connected" || phase == "held"

    fun sameSession(
        requestCallId: String?,
        currentCallId: String?,
        requestedPhase: String,
        currentPhase: String,
    ): Boolean =
        !requestCallId.isNullOrBlank() && requestCallId == currentCallId &&
            canSwitch(requestedPhase) && canSwitch(currentPhase)
}
