/*
 * Switches call audio to a chosen headphones endpoint under an ownership token and commits it as
 * the call's manual route. An error is published only while that ownership is still current.
 */
package com.cyrodex.dialer.telephony

import androidx.core.telecom.CallEndpointCompat
import com.cyrodex.dialer.core.AudioRouteOwnership
import com.cyrodex.dialer.core.RouteReceiptGate
import java.util.concurrent.CancellationException
import kotlinx.coroutines.cancelAndJoin

internal suspend fun CallService.applyPreferredHeadphonesRoute(
    origin: AudioRouteOwnership,
    target: CallEndpointCompat,
    context: RouteReceiptGate.Context,
    callId: String,
) {
    try {
        origin.requireCurrent()
        // The suspension while the fallback job is cancelled and joined may let ownership change,
        // so it is checked again.
        fallbackJob?.also { fallbackJob = null }?.cancelAndJoin()
        origin.requireCurrent()
        routeInternal(target, context, origin)
        origin.commit {
            manualRouteCallId = callId
            manualRouteEndpoint = target
        }
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        origin.publishIfCurrent {
            mutable.value = mutable.value.copy(error = "Audio did not change \u00b7 Choose audio")
        }
    }
}
