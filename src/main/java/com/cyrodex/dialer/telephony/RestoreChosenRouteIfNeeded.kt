/*
 * Routes the call back to the desired endpoint through routeInternal. A null target or any failure
 * clears currentRouteMutable and shows the "Choose audio" prompt via publishIfCurrent, while
 * cancellation still propagates.
 */
package com.cyrodex.dialer.telephony

import androidx.core.telecom.CallEndpointCompat

import com.cyrodex.dialer.core.AudioRouteOwnership
import com.cyrodex.dialer.core.RouteReceiptGate

import java.util.concurrent.CancellationException

internal suspend fun restoreChosenRouteIfNeeded(
    origin: AudioRouteOwnership,
    service: CallService,
    desired: CallEndpointCompat?,
    context: RouteReceiptGate.Context,
) {
    try {
        origin.requireCurrent()
        // A null desired endpoint becomes an exception so it reaches the same fallback as a failed
        // route.
        val target = desired ?: throw IllegalStateException("Choose audio")
        service.routeInternal(target, context, origin)
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (_: Exception) {
        origin.publishIfCurrent {
            service.currentRouteMutable.value = null
            service.mutable.value = service.mutable.value.copy(prompt = "Choose audio")
        }
    }
}
