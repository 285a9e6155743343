/*
 * Follows engine call snapshots, telling the route receipt gate whether each call is active and
 * copying recording and error into the service's state.
 */
package com.cyrodex.dialer.telephony

internal class StateWatcher(
    private val engine: LinphoneEngine,
    private val service: CallService,
) {
    suspend fun run() {
        // The gate sees every snapshot, including those later ignored for other calls.
        engine.state.collect { next ->
            service.routeReceiptGate.observe(
                next.callId,
                next.phase in setOf("incoming", "connecting", "connected", "held"),
            )
            // Snapshots for another call are ignored, except queue-full errors,
            // which are always surfaced.
            if (
                service.mutable.value.callId != next.callId &&
                next.error?.startsWith("Call event queue full") != true
            ) return@collect
            // A null error keeps the existing service error rather than clearing it.
            service.mutable.value = service.mutable.value.copy(
                recording = next.recording,
                error = next.error ?: service.mutable.value.error,
            )
        }
    }
}
