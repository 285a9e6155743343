package com.cyrodex.dialer.core

/** Availability recovery retry rules. */
object AvailabilityRecovery {
    /**
     * Attempt 0 waits 2 s and attempt 4 waits 60 s; attempt 5 or higher, or a negative one, gives
     * null.
     */
    private val delays = listOf<Long>(2_000, 5_000, 15_000, 30_000, 60_000)

    fun retryDelayMs(attempt: Int): Long? = delays.getOrNull(attempt)

    /**
     * Retry only from a failed or absent registration, and only if no new generation started since
     * scheduling.
     */
    fun mayRetry(
        enabled: Boolean,
        optOut: Boolean,
        approved: Boolean,
        notificationsAllowed: Boolean,
        networkAvailable: Boolean,
        uiPhase: String,
        nativePhase: String?,
        registration: String,
        startGeneration: Long,
        currentGeneration: Long,
    ): Boolean = enabled && !optOut && approved && notificationsAllowed && networkAvailable &&
        IncomingAvailability.mayChange(uiPhase, nativePhase) &&
        registration in setOf("not_registered", "registration_failed") &&
        startGeneration == currentGeneration
}
