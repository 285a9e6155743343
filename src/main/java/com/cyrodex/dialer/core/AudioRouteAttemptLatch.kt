package com.cyrodex.dialer.core

/** Remembers the endpoint of the route action attempted under a still-current context. */
class AudioRouteAttemptLatch(private val gate: RouteReceiptGate) {
    private var endpointId: String? = null
    private var context: RouteReceiptGate.Context? = null

    /**
     * A stale context reports not attempted, even for a matching endpoint.
     */
    @Synchronized fun attempted(endpointId: String): Boolean =
        this.endpointId == endpointId && context?.let(gate::isCurrent) == true

    /** Marks only a current, non-blank endpoint. */
    @Synchronized fun mark(endpointId: String, context: RouteReceiptGate.Context): Boolean {
        // A rejected mark keeps the previous endpoint and context.
        if (endpointId.isBlank() || !gate.isCurrent(context)) return false
        this.endpointId = endpointId
        this.context = context
        return true
    }

    /** Only the exact marked endpoint under the same current context clears the latch. */
    @Synchronized fun confirm(endpointId: String, context: RouteReceiptGate.Context): Boolean =
        (this.endpointId == endpointId && this.context === context && gate.isCurrent(context)).also {
            // The context is compared by identity, so an equal but distinct context does not
            // clear; a mismatch leaves the mark set.
            if (it) clear()
        }

    @Synchronized fun clear() {
        endpointId = null
        context = null
    }
}
