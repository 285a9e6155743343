/*
 * Watchdog for one audio-route request, run beside the action it guards: when the 15_000 deadline
 * passes while the request still holds the lock, it may post a retry message and then frees the
 * lock.
 */
package com.cyrodex.dialer

import androidx.compose.runtime.MutableState

import com.cyrodex.dialer.core.AudioRouteDeadline
import com.cyrodex.dialer.core.OwnedAudioRequestLock
import com.cyrodex.dialer.telephony.CallService
import com.cyrodex.dialer.telephony.RuntimeCall

internal suspend fun audioRouteTimeoutJob(
    lock: OwnedAudioRequestLock,
    request: Any,
    requestedPhone: CallService?,
    activity: OrderedPhoneActivity,
    requestedLive: Boolean,
    requestedCall: RuntimeCall?,
    audioRouteStatus: MutableState<String?>,
    audioRoutePending: MutableState<Boolean>
) {
    // Releases the request if it is still held once the deadline passes.
    AudioRouteDeadline.expireAfter(
        15_000,
        { lock.isCurrent(request) }
    ) {
        // The message only shows if the targeted call is still current, so it never lands on a
        // newer call.
        if (audioActionStillCurrent(requestedPhone, activity, requestedLive, requestedCall)) {
            setAudioRouteStatus(audioRouteStatus, "Audio did not change · Try again")
        }
        // Pending clears only when this release succeeds.
        if (lock.release(request)) {
            setAudioRoutePending(audioRoutePending, false)
        }
    }
}
