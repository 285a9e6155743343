/*
 * Connects the account through the bound call service, skips the call while work is already
 * running, and turns failures into status messages.
 */
package com.cyrodex.dialer

import androidx.compose.runtime.MutableState
import com.cyrodex.dialer.telephony.CallService
import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException

internal suspend fun AccountActivity.connectAccount(
    busy: MutableState<Boolean>,
    waiting: MutableState<Boolean>,
    starting: MutableState<Boolean>,
    status: MutableState<String>,
) {
    // Does nothing while another connect, wait or start is in progress.
    if (busy.value || waiting.value || starting.value) return
    busy.value = true
    status.value = "Connecting…"
    try {
        // A null service throws IllegalStateException, which the generic handler below reports.
        val callService: CallService = checkNotNull(service) { "Service unavailable" }
        callService.prepareApprovedAccount(refresh = false, forceRestart = true)
        status.value = "Connected"
    } catch (_: TimeoutCancellationException) {
        runCatching { service?.disconnectAccount() }
        status.value = "Could not connect · Try again"
    } catch (err: CancellationException) {
        // Other cancellations propagate so coroutine cancellation keeps working.
        throw err
    } catch (_: Exception) {
        runCatching { service?.disconnectAccount() }
        status.value = "Could not connect · Check account"
    } finally {
        busy.value = false
    }
}
