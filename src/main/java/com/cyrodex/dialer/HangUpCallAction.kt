/*
 * Has the activity's call service hang up, and fails when there is no service.
 */
package com.cyrodex.dialer

internal class HangUpCallAction(private val activity: OrderedPhoneActivity) {
    suspend fun invoke() {
        // error throws IllegalStateException, so hangUp is never reached without a service.
        val service = activity.service ?: error("No active call")
        service.hangUp()
    }
}
