/*
 * Applies platform mute changes to the engine and mirrors them in the service's published state,
 * only for the owning lifecycle.
 */
package com.cyrodex.dialer.telephony

import com.cyrodex.dialer.core.CallLifecycle
import kotlinx.coroutines.flow.FlowCollector

internal class MuteCollector(
    private val service: CallService,
    private val platformLifecycle: CallLifecycle,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (!service.ownsNative(platformLifecycle)) return
        // Emissions outside the connected and held phases are dropped.
        if (service.engine?.state?.value?.phase !in setOf("connected", "held")) return
        service.engine?.mute(value)
        service.mutable.value = service.mutable.value.copy(muted = value)
    }
}
