/*
 * Collects the call's available audio endpoints into a RouteCollector, suspending the caller for
 * as long as the collection runs.
 */
package com.cyrodex.dialer.telephony

import androidx.core.telecom.CallControlScope
import com.cyrodex.dialer.core.CallLifecycle

internal suspend fun collectAvailableRoutes(
    callScope: CallControlScope,
    service: CallService,
    platformLifecycle: CallLifecycle,
    ownedControl: CallControlScope,
) {
    callScope.availableEndpoints.collect(RouteCollector(service, platformLifecycle, ownedControl))
}
