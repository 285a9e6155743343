/*
 * Turns call receiving on or off through the phone service. It refuses while a call is incoming,
 * connecting, connected or held, and any failure, including a missing service, becomes a status
 * message.
 */
package com.cyrodex.dialer

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException

internal suspend fun changeReceiveCalls(
    activity: OrderedPhoneActivity,
    enabled: Boolean,
    status: MutableState<String?>,
    receiveCallsPending: MutableState<Boolean>,
) {
    try {
        val phone = activity.service ?: error("Phone unavailable")
        // The setting can't change while a call is in progress.
        val active = phone.state.value.phase in setOf(
            "incoming",
            "connecting",
            "connected",
            "held",
        )
        check(!active)
        phone.setReceiveCalls(enabled)
    } catch (cause: CancellationException) {
        throw cause
    } catch (_: Exception) {
        status.value = "Unable to change receiving calls · Open Account"
    } finally {
        // Runs on every exit, so the pending flag clears after success, failure or cancellation.
        receiveCallsPending.value = false
    }
}
