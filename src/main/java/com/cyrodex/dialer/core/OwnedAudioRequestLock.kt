package com.cyrodex.dialer.core

/**
 * Reference ownership prevents a stale audio callback from releasing the
 * current request lock. Only the matching request may release it.
 */
class OwnedAudioRequestLock {
    private var current: Any? = null

    /**
     * Each begin replaces the owner, so requests from earlier begins can no longer release.
     */
    fun begin(): Any = Any().also { current = it }
    fun isCurrent(request: Any): Boolean = current === request
    fun reset() { current = null }
    fun release(request: Any): Boolean {
        if (current !== request) return false
        current = null
        return true
    }
}
