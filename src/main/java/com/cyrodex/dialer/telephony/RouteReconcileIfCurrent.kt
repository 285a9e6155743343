/*
 * Runs reconcileAudioRoute only while the requesting ownership still reports itself current.
 */
package com.cyrodex.dialer.telephony

import com.cyrodex.dialer.core.AudioRouteOwnership

internal suspend fun routeReconcileIfCurrent(
    requestedOwner: AudioRouteOwnership,
    service: CallService,
) {
    if (requestedOwner.isCurrent()) service.reconcileAudioRoute()
}
