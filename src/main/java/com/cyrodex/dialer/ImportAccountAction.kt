/*
 * Refuses while another action runs or a call is active, disconnects the current account, then
 * starts the receiver within 15 seconds while starting is true. Success sets waiting, and a
 * timeout also cancels the receiver on the IO dispatcher.
 */
package com.cyrodex.dialer

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

// Action block: importing an account replaces the current account, so the
// old registration is removed before the PC handoff opens.
suspend fun importAccountAction(
  activity: AccountActivity,
  busy: MutableState<Boolean>,
  waiting: MutableState<Boolean>,
  starting: MutableState<Boolean>,
  status: MutableState<String>,
) {
  if (isBusy(busy) || isWaiting(waiting) || isStarting(starting)) return
  val phone = activity.service
  val callState = phone?.state?.value?.phase
  if (phone == null || callState in setOf("incoming", "connecting", "connected", "held")) {
    setStatus(status, "End the call before importing an account")
    return
  }
  try {
    // A failed disconnect returns before starting is set, so there is nothing to reset.
    phone.disconnectAccount()
  } catch (_: Exception) {
    setStatus(status, "Could not disconnect \u00b7 Try again")
    return
  }
  setStarting(starting, true)
  setStatus(status, "Getting ready\u2026")
  try {
    // The receiver's returned string is not used.
    withTimeout(15_000) { beginProvisioningAction(activity) }
    setWaiting(waiting, true)
    setStatus(status, "Waiting for PC\u2026")
  } catch (_: TimeoutCancellationException) {
    setStatus(status, "Could not start import \u00b7 Try again")
    withContext(Dispatchers.IO) { cancelProvisioningBlock(activity) }
  } catch (error: CancellationException) {
    // TimeoutCancellationException is a CancellationException, so it must be caught first; any
    // other cancellation is rethrown so the coroutine still stops.
    throw error
  } catch (_: Exception) {
    setStatus(status, "Could not start import \u00b7 Try again")
  } finally {
    setStarting(starting, false)
  }
}
