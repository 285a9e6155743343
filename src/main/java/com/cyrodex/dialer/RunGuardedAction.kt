/*
 * Runs a call action only while the activity still has the same service and call it targeted,
 * turning ordinary failures into a status message while cancellation propagates.
 */
package com.cyrodex.dialer

import androidx.compose.runtime.MutableState

import com.cyrodex.dialer.telephony.CallService
import com.cyrodex.dialer.telephony.RuntimeCall

import java.util.concurrent.CancellationException

internal suspend fun runGuardedAction(
    block: suspend () -> Unit,
    requestedPhone: CallService?,
    activity: OrderedPhoneActivity,
    requestedCall: RuntimeCall?,
    status: MutableState<String?>
) {
    // Skipped silently if the call changed before running.
    if (!actionStillCurrent(requestedPhone, activity, requestedCall)) return
    try {
        block()
    } catch (error: CancellationException) {
        // Rethrown so coroutine cancellation is not reported as a failure.
        throw error
    } catch (error: Exception) {
        // Rechecked because the call may have changed while block ran.
        if (actionStillCurrent(requestedPhone, activity, requestedCall)) setActionStatus(status, "Unable to complete this action")
    }
}

/**
 * Still current while the activity keeps the same service object and that service still reports
 * the requested call id and phase.
 */
internal fun actionStillCurrent(requestedPhone: CallService?, activity: OrderedPhoneActivity, requestedCall: RuntimeCall?): Boolean {
    val current = requestedPhone?.state?.value ?: return false
    // Unlike audioActionStillCurrent, the phase must match exactly, so any phase change makes the
    // action stale.
    return activity.service === requestedPhone && current.callId == requestedCall?.callId && current.phase == requestedCall?.phase
}
