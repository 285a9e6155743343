package com.cyrodex.dialer.telephony

import com.cyrodex.dialer.core.CallLifecycle

internal fun CallService.resumeOrCheckConnected(platformLifecycle: CallLifecycle) {
    check(ownsNative(platformLifecycle)) { "Call unavailable" }
    if (engine?.state?.value?.phase == "held") {
        (engine ?: error("Call unavailable")).resume()
    } else {
        // Anything other than a held call must already be connected.
        check(engine?.state?.value?.phase == "connected")
    }
}
