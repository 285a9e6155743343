/*
 * Records the platform's current audio endpoint and schedules a route reconciliation, but only
 * while the service holds this collector's lifecycle and control.
 */
package com.cyrodex.dialer.telephony

import androidx.core.telecom.CallControlScope
import androidx.core.telecom.CallEndpointCompat
import com.cyrodex.dialer.core.CallLifecycle
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

internal class EndpointCollector(
    private val service: CallService,
    private val platformLifecycle: CallLifecycle,
    private val ownedControl: CallControlScope,
) : FlowCollector<CallEndpointCompat> {
    override suspend fun emit(value: CallEndpointCompat) {
        // Identity checks, so a collector left over from an earlier call drops its values.
        if (service.lifecycle !== platformLifecycle || service.control !== ownedControl) return
        service.platformRoute = value
        service.scope.launch {
            reconcileOwnedAudioRoute(service, platformLifecycle, ownedControl)
        }
    }
}
