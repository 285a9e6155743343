package com.cyrodex.dialer

class MuteAction(private val activity: OrderedPhoneActivity) {

    /** Mutes the current call; fails when no call service is available. */
    suspend fun run() {
        // Throws IllegalStateException when activity.service is null; mute is not attempted.
        val service = checkNotNull(activity.service) { "No active call" }
        service.mute()
    }
}
