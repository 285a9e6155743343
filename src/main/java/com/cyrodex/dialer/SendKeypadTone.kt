/*
 * Sends one DTMF digit only while the requested call is the phone's current connected call. After
 * sending, it records the accepted digit in toneSequence if that call is still current and is
 * connected or held. On failure, it sets a status message only if the call is still current and
 * connected.
 */
package com.cyrodex.dialer

import androidx.compose.runtime.MutableState
import com.cyrodex.dialer.core.DtmfSequence
import com.cyrodex.dialer.telephony.CallService
import java.util.concurrent.CancellationException

internal suspend fun OrderedPhoneActivity.sendKeypadTone(
    requestedCallId: String?,
    phone: CallService?,
    digit: Char,
    toneSequence: MutableState<DtmfSequence>,
    status: MutableState<String?>,
) {
    try {
        // A failed check throws IllegalStateException, which the generic catch below handles.
        check(
            requestedCallId != null &&
                phone != null &&
                phone.state.value.callId == requestedCallId &&
                phone.state.value.phase == "connected",
        )
        phone.dtmf(digit)
        val latest = phone.state.value
        if (latest.callId == requestedCallId && latest.phase in setOf("connected", "held")) {
            toneSequence.value = toneSequence.value
                .forCall(requestedCallId, true)
                .accepted(requestedCallId, digit)
        }
    } catch (error: CancellationException) {
        // Rethrown so that coroutine cancellation is not reported as a failed tone.
        throw error
    } catch (e: Exception) {
        if (
            requestedCallId != null &&
            phone != null &&
            phone.state.value.callId == requestedCallId &&
            phone.state.value.phase == "connected"
        ) {
            status.value = "This call could not send the keypad tone"
        }
    }
}
