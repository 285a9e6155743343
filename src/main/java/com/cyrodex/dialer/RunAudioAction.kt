package com.cyrodex.dialer

import androidx.compose.runtime.MutableState

import com.cyrodex.dialer.core.AudioRouteDeadline
import com.cyrodex.dialer.core.IncomingAvailability
import com.cyrodex.dialer.core.OwnedAudioRequestLock
import com.cyrodex.dialer.telephony.CallService
import com.cyrodex.dialer.telephony.RuntimeCall

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException

internal suspend fun runAudioAction(
    lock: OwnedAudioRequestLock,
    request: Any,
    failure: String,
    timeoutJob: Job,
    requestedPhone: CallService,
    activity: OrderedPhoneActivity,
    requestedLive: Boolean,
    requestedCall: RuntimeCall?,
    block: suspend (CallService) -> Unit,
    audioRouteStatus: MutableState<String?>,
    audioRoutePending: MutableState<Boolean>
) {
    try {
        if (audioActionStillCurrent(requestedPhone, activity, requestedLive, requestedCall) && lock.isCurrent(request)) {
            AudioRouteDeadline.run(
                15_000,
                { audioActionStillCurrent(requestedPhone, activity, requestedLive, requestedCall) && lock.isCurrent(request) }
            ) { block(requestedPhone) }
        }
    } catch (timeout: TimeoutCancellationException) {
        // This catch must stay above the CancellationException one, because a timeout is itself a
        // cancellation and would otherwise be rethrown without any status.
        if (audioActionStillCurrent(requestedPhone, activity, requestedLive, requestedCall) && lock.isCurrent(request)) {
            setAudioRouteStatus(audioRouteStatus, "Audio did not change · Try again")
        }
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        // Status is written only while this request is still current, so a superseded request
        // never overwrites a newer one's message.
        if (audioActionStillCurrent(requestedPhone, activity, requestedLive, requestedCall) && lock.isCurrent(request)) {
            setAudioRouteStatus(audioRouteStatus, failure)
        }
    } finally {
        // The request is over either way, so the watchdog is no longer needed.
        timeoutJob.cancel()
        // The timeout job may also release this request; pending is cleared only by whichever
        // release returns true.
        if (lock.release(request)) {
            setAudioRoutePending(audioRoutePending, false)
        }
    }
}

/**
 * Still current while the activity keeps the same service object, the call is as live as it was
 * when requested, and a live call keeps its id. A held call stays current; not suspend, because the
 * deadline checks call it from plain lambdas.
 */
internal fun audioActionStillCurrent(requestedPhone: CallService?, activity: OrderedPhoneActivity, requestedLive: Boolean, requestedCall: RuntimeCall?): Boolean {
    val current = requestedPhone?.state?.value ?: return false
    val live = IncomingAvailability.active(current.phase)
    return activity.service === requestedPhone && live == requestedLive && (!live || current.callId == requestedCall?.callId)
}
