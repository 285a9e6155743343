/*
 * Holds the owned call for a platform request: a connected call is held, a held call is left as
 * is, and any other phase or a missing engine throws IllegalStateException.
 */
package com.cyrodex.dialer.telephony

import com.cyrodex.dialer.core.CallLifecycle

internal fun holdForPlatform(service: CallService, platformLifecycle: CallLifecycle) {
    check(service.ownsNative(platformLifecycle)) { "Call unavailable" }
    when (service.engine?.state?.value?.phase) {
        "connected" -> (service.engine ?: error("Call unavailable")).hold()
        "held" -> Unit
        else -> check(false)
    }
}
