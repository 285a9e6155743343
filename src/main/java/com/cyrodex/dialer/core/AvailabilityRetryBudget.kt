/*
 * Counts retry attempts and issues delays; invalidate or reset bumps the generation so holders of
 * an older generation get null.
 */
package com.cyrodex.dialer.core

class AvailabilityRetryBudget {
    var attempts = 0
        private set
    var generation = 0L
        private set

    fun invalidate() {
        generation++
    }

    fun reset() {
        invalidate()
        attempts = 0
    }

    fun takeDelay(ownerGeneration: Long): Long? {
        if (ownerGeneration != generation) return null
        // A null delay is returned without counting an attempt.
        val delayMs = AvailabilityRecovery.retryDelayMs(attempts) ?: return null
        attempts++
        return delayMs
    }
}
