/*
 * Creates sources through the factory and tracks each one until it reports invalidation. On close,
 * every source still tracked is invalidated once, and any later create throws
 * CancellationException.
 */
package com.cyrodex.dialer.core

import java.util.concurrent.CancellationException

class DisposableSourceOwner<T : Any>(
    private val factory: () -> T,
    private val observeInvalidation: (T, () -> Unit) -> Unit,
    private val invalidate: (T) -> Unit,
) {
    // Collection and close are serialized here; the owned sources are then
    // invalidated outside that small monitor.
    private val sources = HashSet<T>()
    private var closed = false

    @Synchronized
    fun create(): T {
        if (closed) throw CancellationException("History collection closed")
        val source = factory()
        sources.add(source)
        observeInvalidation(source) { synchronized(this) { sources.remove(source) } }
        return source
    }

    fun close() {
        val owned = synchronized(this) {
            closed = true
            sources.toList().also { sources.clear() }
        }
        // Runs outside the lock, so invalidate callbacks that re-enter removal cannot deadlock;
        // the set is already cleared.
        owned.forEach(invalidate)
    }
}
