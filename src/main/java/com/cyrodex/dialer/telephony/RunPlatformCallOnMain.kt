/*
 * Performs the platform's call action for the given lifecycle on the main thread and returns
 * whatever resumeOrCheckConnected returns.
 */
package com.cyrodex.dialer.telephony

import com.cyrodex.dialer.core.CallLifecycle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Runs the platform call action on Main.immediate. */
internal suspend fun runPlatformCallOnMain(
    service: CallService,
    platformLifecycle: CallLifecycle,
) = withContext(Dispatchers.Main.immediate) {
    service.resumeOrCheckConnected(platformLifecycle)
}
