/*
 * Mirrors engine registration into service state while this engine owns the service, then updates
 * recovery and the availability notification.
 */
package com.cyrodex.dialer.telephony

internal class RegistrationWatcher(
    private val engine: LinphoneEngine,
    private val service: CallService,
) {
    suspend fun run() {
        engine.registration.collect { registration ->
            if (service.engine !== engine) return@collect
            // Registration clears only the two connection errors; any other error stays.
            service.mutable.value = service.mutable.value.copy(
                registration = registration,
                error = if (
                    registration == "registered" &&
                    service.mutable.value.error in setOf(
                        "Incoming call availability could not connect",
                        "Unable to connect"
                    )
                ) {
                    null
                } else service.mutable.value.error,
            )
            // Success resets the recovery budget, and only the two failure states schedule
            // recovery; other states do neither.
            if (registration == "registered") {
                service.resetRecoveryBudget()
            } else if (registration in setOf("not_registered", "registration_failed")) {
                service.scheduleRegistrationRecovery()
            }
            service.refreshAvailabilityNotification()
        }
    }
}
