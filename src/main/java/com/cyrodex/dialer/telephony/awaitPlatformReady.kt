/*
 * Suspends until ready completes, rethrowing its failure or cancellation.
 */
package com.cyrodex.dialer.telephony

import kotlinx.coroutines.CompletableDeferred

internal suspend fun awaitPlatformReady(ready: CompletableDeferred<Unit>) {
    ready.await()
}
