package com.cyrodex.dialer.core

import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout

/**
 * Owns one bounded audio action. A stalled command times out rather than
 * blocking; an action result is accepted only if the request is still current.
 */
object AudioRouteDeadline {
    suspend fun <T> run(timeoutMs: Long, isCurrent: () -> Boolean, operation: suspend () -> T): T {
        // Zero or negative timeouts are rejected rather than expiring at once.
        require(timeoutMs > 0)
        check(isCurrent()) { "Audio request changed" }
        val value = withTimeout(timeoutMs) { operation() }
        // Ownership can change while the action runs, so the result is dropped by throwing.
        check(isCurrent()) { "Audio request changed" }
        return value
    }

    /** A bounded timer: expiry runs only if [isCurrent] still holds after the delay. */
    suspend fun expireAfter(timeoutMs: Long, isCurrent: () -> Boolean, expire: () -> Unit) {
        require(timeoutMs > 0)
        delay(timeoutMs)
        if (isCurrent()) expire()
    }
}
