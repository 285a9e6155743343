/*
 * Holds the checks that decide when incoming-call handling may be recovered, changed or
 * auto-enabled. Recovery and changes are refused while any call phase counts as active.
 */
package com.cyrodex.dialer.core

internal object IncomingAvailability {
    fun active(phase: String): Boolean =
        phase in setOf("incoming", "connecting", "connected", "held")

    fun mayRecover(
        enabled: Boolean,
        replacementRiskAccepted: Boolean,
        notificationsAllowed: Boolean,
        phase: String,
    ): Boolean =
        enabled && replacementRiskAccepted && notificationsAllowed && !active(phase)

    fun mayChange(phase: String): Boolean = !active(phase)

    /**
     * A null native phase is treated as idle, so only the UI phase can then block the change.
     */
    fun mayChange(uiPhase: String, nativePhase: String?): Boolean =
        !active(uiPhase) && !active(nativePhase ?: "idle")

    fun mayAutoEnable(
        currentAccountApproved: Boolean,
        notificationsAllowed: Boolean,
        explicitOptOut: Boolean,
    ): Boolean = currentAccountApproved && notificationsAllowed && !explicitOptOut

    /**
     * A null or blank enrolled hash never matches, even when the current hash is also null or
     * blank.
     */
    fun accountMatches(enrolledHash: String?, currentHash: String?): Boolean =
        !enrolledHash.isNullOrBlank() && enrolledHash == currentHash

    fun mayContinueEnrolling(startGeneration: Long, currentGeneration: Long, ownerActive: Boolean): Boolean =
        startGeneration == currentGeneration && ownerActive
}
