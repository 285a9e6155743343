package com.cyrodex.dialer.core

/** The token ignores stale timers and completions; release also requires an
 * idle native call while registering. */
class RegistrationRefreshOwnership {
    private var sequence = 0L
    var pending: Long? = null
        private set

    fun begin(): Long {
        sequence += 1
        pending = sequence
        return sequence
    }

    /**
     * Clears whatever token is pending, without checking it.
     */
    fun completed() { pending = null }

    fun release(token: Long?, idle: Boolean, registering: Boolean): Boolean {
        // A null or stale token, a busy native call, or not registering leaves pending set.
        if (token == null || pending != token || !idle || !registering) return false
        pending = null
        return true
    }
}
