/*
 * Filters native call events by pointer. A new pointer is adopted only when its event starts a
 * call and the previous pointer has already published its terminal event.
 */
package com.cyrodex.dialer.core

internal class NativeCallOwnership {
    private var pointer: Long? = null
    private var terminalPublished = false

    fun accept(candidate: Long, startsCall: Boolean, terminal: Boolean): Boolean {
        // A start event on the same pointer after its terminal event reopens that pointer.
        if (pointer == candidate && startsCall && terminalPublished) terminalPublished = false
        if (pointer != candidate) {
            if (!startsCall) return false
            if (pointer != null && !terminalPublished) return false
            pointer = candidate
            terminalPublished = false
        }
        // Once a terminal event is accepted, later events for that pointer are refused until a
        // start event reopens it.
        if (terminalPublished) return false
        terminalPublished = terminal
        return true
    }
}
