/*
 * Accepts a platform call on the main thread by passing the engine and native id to
 * acceptNativeAnswer.
 */
package com.cyrodex.dialer.telephony

import com.cyrodex.dialer.core.CallLifecycle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun CallService.acceptPlatformCall(platformLifecycle: CallLifecycle) =
    withContext(Dispatchers.Main.immediate) {
        // Each failed precondition throws IllegalStateException with the same message.
        check(ownsNative(platformLifecycle)) { "Call unavailable" }
        val engine = engine ?: error("Call unavailable")
        val nativeId = platformLifecycle.nativeId ?: error("Call unavailable")
        acceptNativeAnswer(engine, nativeId)
    }
