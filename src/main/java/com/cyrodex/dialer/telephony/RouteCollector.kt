/*
 * Stores each new list of platform endpoints, republishes available routes, reapplies preferred
 * headphones, then checks whether the active Bluetooth route is still offered.
 */
package com.cyrodex.dialer.telephony

import androidx.core.telecom.CallControlScope
import androidx.core.telecom.CallEndpointCompat
import com.cyrodex.dialer.core.CallLifecycle
import kotlinx.coroutines.flow.FlowCollector

internal class RouteCollector(
    private val service: CallService,
    private val platformLifecycle: CallLifecycle,
    private val ownedControl: CallControlScope,
) : FlowCollector<List<CallEndpointCompat>> {
    override suspend fun emit(value: List<CallEndpointCompat>) {
        // Drops lists arriving after the service moved to another lifecycle or control.
        if (service.lifecycle !== platformLifecycle || service.control !== ownedControl) return
        service.rawPlatformRoutes = value
        service.publishAvailableRoutes()
        service.applyPreferredHeadphones()
        // A manual route counts only for the call it was chosen in: if manualRouteCallId is "a"
        // but the engine reports "b", platformRoute is used instead.
        val activeRoute = service.manualRouteEndpoint?.takeIf {
            service.manualRouteCallId == service.engine?.state?.value?.callId
        } ?: service.platformRoute
        // A Bluetooth route that vanished from the available list falls back to the earpiece.
        val bluetoothRoute = activeRoute?.takeIf { it.type == CallEndpointCompat.TYPE_BLUETOOTH }
        if (bluetoothRoute != null && value.none { it.identifier == bluetoothRoute.identifier }) {
            service.currentRouteMutable.value = null
            service.requestEarpieceFallback()
        }
    }
}
