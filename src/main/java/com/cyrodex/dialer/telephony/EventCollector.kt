package com.cyrodex.dialer.telephony

import android.os.SystemClock
import com.cyrodex.dialer.core.CallDuration
import com.cyrodex.dialer.core.CallOutcome
import com.cyrodex.dialer.data.CallRow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import org.json.JSONObject

internal class EventCollector(
    private val service: CallService,
    private val engine: LinphoneEngine,
    private val scope: CoroutineScope,
) : FlowCollector<PhoneState> {
    /** Direction, start time and connect timing of one native call, kept until its terminal event. */
    private class Tracked(val incoming: Boolean, val startedAt: Long = System.currentTimeMillis(), val duration: CallDuration = CallDuration())

    private val calls = mutableMapOf<String, Tracked>()

    override suspend fun emit(value: PhoneState) {
        val id = value.callId ?: return
        service.answerGate.observe(id, value.phase)
        // Events of a replaced engine are dropped.
        if (service.engine !== engine) return
        val tracked = calls.getOrPut(id) { Tracked(incoming = value.phase == "incoming") }
        // A ringing call becomes the service's call; it gets its caller name and platform call there.
        if (value.phase == "incoming") return service.incomingCall(value, scope)
        if (service.mutable.value.callId != id) return
        val previous = service.mutable.value.phase
        value.connectedAtElapsed?.let { tracked.duration.connected(it, value.connectedAtEpoch ?: System.currentTimeMillis()) }
        val terminal = value.phase == "ended" || value.phase == "failed"
        if (terminal) tracked.duration.end(value.endedAtElapsed ?: SystemClock.elapsedRealtime())
        service.mutable.value = service.mutable.value.copy(
            phase = value.phase,
            connectedAtElapsed = tracked.duration.connectedAtElapsed,
            endedAtElapsed = tracked.duration.endedAtElapsed,
            durationSeconds = if (terminal) tracked.duration.seconds(SystemClock.elapsedRealtime()) else null,
            error = value.error ?: service.mutable.value.error,
        )
        service.updateCallActive()
        if (!terminal) return service.callProgressed(previous, value.phase, tracked.incoming)
        calls.remove(id)
        // A recording still running when the call ends is saved as Stop would save it.
        runCatching { service.saveRecording(id) }
        // The lifecycle yields its native id once, so a failed call that is then released is saved once.
        val lifecycle = service.lifecycle.takeIf { it.nativeId == id } ?: return
        lifecycle.end()
        val historyId = lifecycle.claimHistory()
        val result = CallOutcome.result(
            incoming = tracked.incoming,
            connected = tracked.duration.connectedAtElapsed != null,
            declined = service.declinedCallId == id,
            failed = value.phase == "failed",
            terminalStatus = value.terminalStatus,
        )
        if (historyId != null) {
            val number = value.remoteNumber?.takeIf(String::isNotBlank) ?: service.mutable.value.number
            val row = CallRow(
                historyId, "cyrodex-local", historyId, service.canonical(number),
                if (tracked.incoming) "incoming" else "outgoing", result,
                tracked.startedAt, System.currentTimeMillis(), 1L,
            )
            val timing = JSONObject()
                .put("connectedAtEpoch", tracked.duration.connectedAtEpoch ?: JSONObject.NULL)
                .put("durationSeconds", tracked.duration.seconds(SystemClock.elapsedRealtime()) ?: JSONObject.NULL)
                .put("terminalStatus", value.terminalStatus ?: JSONObject.NULL)
            // A history write failure is shown but does not stop the call events.
            runCatching { SaveCallBlock(service, row, historyId, timing)() }.onFailure {
                service.mutable.value = service.mutable.value.copy(error = "Call history may be incomplete")
            }
        }
        service.finishPlatformCall(lifecycle, result)
    }
}
