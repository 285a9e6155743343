/*
 * Runs holdForPlatform on the main thread, without redispatching when already there, so its
 * exceptions reach the suspending caller.
 */
package com.cyrodex.dialer.telephony

import com.cyrodex.dialer.core.CallLifecycle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun runPlatformHoldOnMain(
    service: CallService,
    platformLifecycle: CallLifecycle,
) = withContext(Dispatchers.Main.immediate) {
    holdForPlatform(service, platformLifecycle)
}
