/*
 * Replaces the shared DTMF sequence state with the result of forCall for this call's ID and the
 * active flag.
 */
package com.cyrodex.dialer

import androidx.compose.runtime.MutableState
import com.cyrodex.dialer.core.DtmfSequence
import com.cyrodex.dialer.telephony.RuntimeCall

internal suspend fun OrderedPhoneActivity.toneSequenceUpdate(
    call: RuntimeCall,
    active: Boolean,
    toneSequence: MutableState<DtmfSequence>,
) {
    setToneSequence(toneSequence, getToneSequence(toneSequence).forCall(call.callId, active))
}
