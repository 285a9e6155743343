/*
 * After a 150 ms pause, stops and awaits any pending preferenceJob, then routes to the first
 * earpiece endpoint in routesMutable. With no earpiece, or if any step throws, it publishes the
 * "Choose audio" prompt instead.
 */
package com.cyrodex.dialer.telephony

import androidx.core.telecom.CallEndpointCompat

import com.cyrodex.dialer.core.AudioRouteOwnership
import com.cyrodex.dialer.core.RouteReceiptGate

import java.util.concurrent.CancellationException

import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay

internal suspend fun requestEarpieceFallback(
    origin: AudioRouteOwnership,
    service: CallService,
    context: RouteReceiptGate.Context,
) {
    try {
        delay(150)
        origin.requireCurrent()
        val automatic = service.preferenceJob
        // Cleared before cancelAndJoin so the service no longer holds the job while it is being
        // awaited.
        service.preferenceJob = null
        automatic?.cancelAndJoin()
        origin.requireCurrent()
        val fallback = service.routesMutable.value.firstOrNull { it.type == CallEndpointCompat.TYPE_EARPIECE }
            ?: run {
                origin.publishIfCurrent { service.mutable.value = service.mutable.value.copy(prompt = "Choose audio") }
                return
            }
        origin.commit { service.manualRouteEndpoint = fallback }
        service.routeInternal(fallback, context, origin)
    } catch (cancelled: CancellationException) {
        // Cancellation is rethrown rather than handled as a routing failure.
        throw cancelled
    } catch (_: Exception) {
        origin.publishIfCurrent {
            service.currentRouteMutable.value = null
            service.mutable.value = service.mutable.value.copy(prompt = "Choose audio")
        }
    }
}
