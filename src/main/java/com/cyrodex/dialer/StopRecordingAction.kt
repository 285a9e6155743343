package com.cyrodex.dialer

class StopRecordingAction(private val activity: OrderedPhoneActivity) {

    /** Stops the call recording; fails when no call service is available. */
    suspend fun run() {
        // Throws IllegalStateException when activity.service is null; recording is left untouched.
        val service = checkNotNull(activity.service) { "No active call" }
        service.stopRecording()
    }
}
