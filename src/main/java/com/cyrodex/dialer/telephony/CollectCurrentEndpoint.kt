/*
 * Collects the call's current audio endpoint into an EndpointCollector, which ignores values once
 * the service moves to another lifecycle or control.
 */
package com.cyrodex.dialer.telephony

import androidx.core.telecom.CallControlScope
import com.cyrodex.dialer.core.CallLifecycle

internal suspend fun collectCurrentEndpoint(
    callScope: CallControlScope,
    service: CallService,
    platformLifecycle: CallLifecycle,
    ownedControl: CallControlScope,
) {
    callScope.currentCallEndpoint.collect(EndpointCollector(service, platformLifecycle, ownedControl))
}
