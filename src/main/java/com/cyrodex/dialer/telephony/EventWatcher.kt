/*
 * Feeds each engine event to an EventCollector given the service, the engine and the caller's
 * scope.
 */
package com.cyrodex.dialer.telephony

import kotlinx.coroutines.CoroutineScope

internal class EventWatcher(
    private val engine: LinphoneEngine,
    private val service: CallService,
) {
    suspend fun run(scope: CoroutineScope) {
        engine.events.collect(EventCollector(service, engine, scope))
    }
}
