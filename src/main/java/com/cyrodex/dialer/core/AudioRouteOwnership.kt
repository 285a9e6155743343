package com.cyrodex.dialer.core

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeout

/** Proof that a route command may mutate or publish current audio state. */
class AudioRouteOwnership(private val owns: () -> Boolean) {
    /**
     * A cancellation subtype, so coroutine code treats lost ownership as cancellation rather than
     * a failure.
     */
    class Superseded : CancellationException("Audio request changed")

    fun isCurrent(): Boolean = owns()

    fun requireCurrent() {
        if (!owns()) throw Superseded()
    }

    /** Runs the operation only while owned; otherwise throws [Superseded]. */
    fun commit(operation: () -> Unit) {
        requireCurrent()
        operation()
    }

    /** Runs the operation only while owned and reports whether it ran. */
    fun publishIfCurrent(operation: () -> Unit): Boolean =
        if (owns()) { operation(); true } else false

    /**
     * Waits within [timeoutMs] for the first matching event. Non-matching events
     * are ignored, and losing ownership cancels the waiter.
     */
    suspend fun <T> awaitConvergence(
        timeoutMs: Long,
        events: Flow<T>,
        matches: (T) -> Boolean,
    ) {
        // No match in time throws a timeout cancellation.
        withTimeout(timeoutMs) {
            // Ownership is checked on every event, so a superseded waiter stops during collection.
            events.first { observation ->
                requireCurrent()
                matches(observation)
            }
        }
        // Checked again because ownership may be lost after the matching event.
        requireCurrent()
    }
}
