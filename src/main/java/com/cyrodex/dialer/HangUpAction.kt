package com.cyrodex.dialer

class HangUpAction(private val activity: OrderedPhoneActivity) {

    /** Hangs up the current call; fails when no call service is available. */
    suspend fun run() {
        // Throws IllegalStateException when activity.service is null; callers must catch it.
        val service = checkNotNull(activity.service) { "No active call" }
        service.hangUp()
    }
}
