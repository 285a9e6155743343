package com.cyrodex.dialer.telephony

import androidx.core.telecom.CallEndpointCompat

import com.cyrodex.dialer.core.AudioRouteOwnership

import java.util.concurrent.CancellationException

import kotlinx.coroutines.delay

/**
 * Retries selecting the platform route every 250 ms, refreshing the native routes between
 * attempts, until it succeeds or the route ownership is no longer current.
 */
internal suspend fun reconcileAudioRouteRetry(
    origin: AudioRouteOwnership,
    service: CallService,
    endpoint: CallEndpointCompat,
    callId: String,
    native: LinphoneEngine,
    kind: String,
) {
    while (true) {
        origin.requireCurrent()
        service.ensureAudioRouteCurrent(endpoint, callId)
        try {
            native.selectPlatformRoute(kind, endpoint.name.toString())
            return
        } catch (cancelled: CancellationException) {
            // Cancellation is rethrown so the generic handler below cannot swallow it and keep
            // looping after the coroutine is cancelled.
            throw cancelled
        } catch (_: Exception) {
            delay(250)
            // Ownership and the platform route are checked again after the wait, because either
            // may have changed while suspended.
            origin.requireCurrent()
            service.ensureAudioRouteCurrent(endpoint, callId)
            native.refreshAudioRoutes()
        }
    }
}
