/*
 * Answers the ringing call only when the given id matches the engine's current call in phase
 * "incoming". Any failure other than cancellation is swallowed and may be reported as a protocol
 * error.
 */
package com.cyrodex.dialer.telephony

import java.util.concurrent.CancellationException

internal suspend fun CallService.answerIncomingCall(callId: String?) {
    var failed = false
    try {
        val activeCallId = engine?.state?.value?.callId
        val incomingMatches = callId != null &&
            activeCallId == callId &&
            engine?.state?.value?.phase == "incoming"
        if (!incomingMatches) error("Incoming call unavailable")
        answer()
    } catch (error: CancellationException) {
        throw error
    } catch (e: Exception) {
        failed = true
    }
    if (failed) {
        val current = engine?.state?.value
        // Reports only while the engine still shows the same call, so a newer call is not flagged.
        if (current?.callId == callId) {
            mutable.value = mutable.value.copy(protocolError = "Call answer unavailable")
        }
    }
}
