/*
 * Tracks one call's lifecycle flags and throws on out-of-order steps. platformReady must come
 * before foregroundStarted, and both must come before end. claimHistory and release require end.
 */
package com.cyrodex.dialer.core

class CallLifecycle {
    var platformAdded = false
        private set
    var foreground = false
        private set
    var ended = false
        private set
    var released = false
        private set
    var historyClaimed = false
        private set
    var nativeId: String? = null
        private set

    fun platformReady() {
        check(!ended && !released && !platformAdded)
        platformAdded = true
    }

    fun foregroundStarted() {
        check(platformAdded && !ended && !released)
        foreground = true
    }

    fun nativeIdentity(id: String) {
        require(id.isNotBlank())
        check(!released)
        // A native id may be set again only to the same value.
        check(nativeId == null || nativeId == id)
        nativeId = id
    }

    fun end() {
        ended = true
        foreground = false
    }

    fun claimHistory(): String? {
        check(ended)
        // Returns the native id on the first claim only; later claims, or a missing id, give null.
        return nativeId?.takeIf { !historyClaimed }?.also { historyClaimed = true }
    }

    fun release() {
        check(ended)
        released = true
        foreground = false
        platformAdded = false
    }
}
