/*
 * Watches audio revisions. While this engine owns the service during a connecting, connected or
 * held call, it clears a stale route the platform no longer selects, then launches a reconcile.
 */
package com.cyrodex.dialer.telephony

import kotlinx.coroutines.launch

internal class AudioRevisionWatcher(
    private val engine: LinphoneEngine,
    private val service: CallService,
) {
    suspend fun run() {
        engine.audioRevision.collect {
            val staleRoute = service.currentRouteMutable.value
            val ownerState = engine.state.value
            if (
                service.engine !== engine ||
                staleRoute == null ||
                ownerState.phase !in setOf("connecting", "connected", "held") ||
                engine.selectedPlatformRoute() == service.routeKind(staleRoute)
            ) return@collect
            // Clearing first makes later revisions return early on the null route.
            service.currentRouteMutable.value = null
            service.scope.launch {
                // This is rechecked because the launch runs later, when the engine or call may
                // differ.
                if (
                    service.engine !== engine ||
                    engine.state.value.callId != ownerState.callId ||
                    engine.state.value.phase !in setOf("connecting", "connected", "held")
                ) return@launch
                service.reconcileAudioRoute()
            }
        }
    }
}
