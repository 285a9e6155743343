/*
 * Tracks at most one explicit route request plus a separate diagnostic binding, each tied to a
 * context issued by RouteReceiptGate, with every method synchronized on the instance.
 * beginExplicit takes a fresh context and makes it both the pending and the diagnostic request.
 * ready then marks it usable, and finish releases the pending slot. diagnostic reuses a ready
 * matching pending request or a current diagnostic binding, and asks the gate for a new context
 * only when neither is current. Stale pending requests are dropped lazily, once the gate no longer
 * reports their context as current.
 */
package com.cyrodex.dialer.core

/**
 * Serializes explicit route requests with the delayed route receipt.
 *
 * Exactly one explicit request may own the receipt slot. A diagnostic route snapshot may bind to
 * the same in-flight request, or use a previously prepared explicit target, but it cannot create
 * a second request while one is pending.
 */
internal class AudioRouteRequestArbiter(private val gate: RouteReceiptGate) {
    private data class Request(val endpointId: String, val context: RouteReceiptGate.Context)

    private var pending: Request? = null
    private var pendingReady = false
    private var diagnosticRequest: Request? = null

    @Synchronized
    fun hasPending(): Boolean = pending?.context?.let(gate::isCurrent) ?: false

    @Synchronized
    fun isPreparing(): Boolean = hasPending() && !pendingReady

    @Synchronized
    fun beginExplicit(endpointId: String, callId: String?): RouteReceiptGate.Context? {
        require(endpointId.isNotBlank())
        val context = gate.begin(callId) ?: return null
        Request(endpointId, context).also {
            pending = it
            pendingReady = false
            diagnosticRequest = it
        }
        return context
    }

    @Synchronized
    fun ready(context: RouteReceiptGate.Context): Boolean {
        // Contexts are compared by identity, so an equal but different context instance never
        // marks the request ready.
        if (pending?.context !== context || !gate.isCurrent(context)) return false
        pendingReady = true
        return true
    }

    @Synchronized
    fun finish(context: RouteReceiptGate.Context) {
        // Only the owning context frees the slot, even if stale; diagnosticRequest is left bound.
        if (pending?.context === context) {
            pending = null
            pendingReady = false
        }
    }

    @Synchronized
    fun setDiagnostic(endpointId: String, context: RouteReceiptGate.Context): Boolean {
        if (endpointId.isBlank() || !gate.isCurrent(context)) return false
        pending?.takeIf { gate.isCurrent(it.context) }?.let {
            // While a current pending request exists, only its exact context and endpoint can
            // become the diagnostic binding.
            if (it.context !== context || it.endpointId != endpointId) return false
        }
        diagnosticRequest = Request(endpointId, context)
        return true
    }

    @Synchronized
    fun diagnostic(endpointId: String, callId: String?): RouteReceiptGate.Context? {
        if (endpointId.isBlank() || callId.isNullOrBlank()) return null
        pending?.let { existing ->
            if (!gate.isCurrent(existing.context)) {
                pending = null
                pendingReady = false
            } else {
                // A current pending request blocks any new context: a mismatch or a not-yet-ready
                // request returns null.
                return existing.context.takeIf {
                    pendingReady && existing.endpointId == endpointId && it.callId == callId
                }
            }
        }
        diagnosticRequest?.takeIf { gate.isCurrent(it.context) }?.let {
            return it.context.takeIf { _ -> it.endpointId == endpointId && it.context.callId == callId }
        }
        val context = gate.begin(callId) ?: return null
        diagnosticRequest = Request(endpointId, context)
        return context
    }

    @Synchronized
    fun clear() {
        pending = null
        pendingReady = false
        diagnosticRequest = null
    }
}
