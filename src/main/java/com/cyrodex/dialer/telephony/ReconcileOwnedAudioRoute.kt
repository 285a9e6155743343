/*
 * Triggers audio route reconciliation only if the service still holds the given lifecycle and
 * control, compared by identity.
 */
package com.cyrodex.dialer.telephony

import androidx.core.telecom.CallControlScope
import com.cyrodex.dialer.core.CallLifecycle

internal suspend fun reconcileOwnedAudioRoute(
    service: CallService,
    platformLifecycle: CallLifecycle,
    ownedControl: CallControlScope,
) {
    if (service.lifecycle !== platformLifecycle || service.control !== ownedControl) return
    service.reconcileAudioRoute()
}
