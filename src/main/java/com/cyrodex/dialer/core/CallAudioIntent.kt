/*
 * Picks a routing action for call audio by comparing the desired endpoint with the observed one
 * during the current call.
 */
package com.cyrodex.dialer.core

object CallAudioIntent {
    enum class Action { NONE, WAIT, REASSERT, FALLBACK, UNAVAILABLE }

    fun decide(
        desiredCallId: String?,
        currentCallId: String?,
        phase: String,
        desiredEndpointId: String?,
        observedEndpointId: String?,
        desiredAvailable: Boolean,
        desiredBluetooth: Boolean,
        reassertActive: Boolean,
        fallbackActive: Boolean,
    ): Action {
        val stable = desiredCallId?.takeIf { it.isNotBlank() && it == currentCallId }
            ?.takeIf { CallAudioSession.canSwitch(phase) }
        // A mismatched or blank call id, a non-switchable phase or a blank desired endpoint yields
        // NONE.
        val desired = desiredEndpointId?.takeIf { stable != null && it.isNotBlank() } ?: return Action.NONE
        // An unavailable Bluetooth target gets FALLBACK, or WAIT while a fallback is already
        // active.
        if (!desiredAvailable) {
            return when {
                !desiredBluetooth -> Action.UNAVAILABLE
                fallbackActive -> Action.WAIT
                else -> Action.FALLBACK
            }
        }
        return when {
            desired == observedEndpointId -> Action.NONE
            reassertActive || fallbackActive -> Action.WAIT
            else -> Action.REASSERT
        }
    }
}
