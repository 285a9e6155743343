/*
 * Makes sure an incoming call is accepted only once. begin records the accepted id, observe clears
 * it when the call changes or ends, and failed clears it so the call can be tried again.
 */
package com.cyrodex.dialer.core

internal class NativeAnswerGate {
    var acceptedCallId: String? = null
        private set

    fun observe(id: String?, phase: String) {
        // Any change of the current id, including to null, also drops the acceptance.
        if (acceptedCallId != id || phase in setOf("ended", "failed")) acceptedCallId = null
    }

    fun begin(requestId: String, currentId: String?, phase: String): Boolean {
        check(requestId == currentId) { "Call unavailable" }
        // A repeat request for an already accepted call returns false, but still throws if the
        // call has left the incoming, connecting and connected phases.
        if (acceptedCallId == requestId) {
            check(phase in setOf("incoming", "connecting", "connected")) { "Call unavailable" }
            return false
        }
        // A first acceptance needs the incoming phase, and true means this request is the one that
        // accepted.
        check(phase == "incoming") { "Call unavailable" }
        acceptedCallId = requestId
        return true
    }

    fun failed(id: String) {
        if (acceptedCallId == id) acceptedCallId = null
    }
}
