package com.cyrodex.dialer.core

/**
 * Per-call route preference: a manual user choice for the call supersedes it,
 * and an attempt for the same call and generation is never repeated.
 */
object AudioPreferenceOwnership {
    /**
     * With attempt generation 3, current generation 3 returns false, while generation 4 allows
     * another attempt.
     */
    fun mayAttempt(
        callId: String,
        manualCallId: String?,
        attemptCallId: String?,
        generation: Long,
        attemptGeneration: Long,
    ): Boolean = manualCallId != callId && (attemptCallId != callId || generation != attemptGeneration)
}
