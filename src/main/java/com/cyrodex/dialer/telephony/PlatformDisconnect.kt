/*
 * Ends the native call when the platform reports a disconnect, declining an incoming call and
 * hanging up a call in any other active phase.
 */
package com.cyrodex.dialer.telephony

import android.telecom.DisconnectCause
import com.cyrodex.dialer.core.CallLifecycle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun CallService.onPlatformDisconnect(
    cause: DisconnectCause,
    platformLifecycle: CallLifecycle
) = withContext(Dispatchers.Main.immediate) {
    // In any other phase, or for a lifecycle not owned natively, nothing happens.
    if (ownsNative(platformLifecycle) && engine?.state?.value?.phase in setOf("incoming", "connecting", "connected", "held")) {
        if (engine?.state?.value?.phase == "incoming") decline() else (engine ?: error("Call unavailable")).hangUp()
    }
}
