package com.cyrodex.dialer.core

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

object WorkerProjection {
    suspend fun <T> compute(previous: T, build: () -> T): T = withContext(Dispatchers.Default) {
        val next = build()
        // Throws if cancelled while build ran, so a late result is never returned.
        ensureActive()
        // Keep the previous instance when the rebuilt value is equal to it.
        val result = if (next !== previous && next != previous) next else previous
        ensureActive()
        result
    }
}
