/*
 * Runs only when no other account action is busy, waiting or starting, and marks busy meanwhile.
 * It needs a service with no active call, disconnects the account, deletes credentials on the IO
 * dispatcher, then clears the saved flag and password; busy is cleared in every case.
 */
package com.cyrodex.dialer

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Action block: deletes the saved account and clears the stored password.
suspend fun deleteAccountAction(
  activity: AccountActivity,
  busy: MutableState<Boolean>,
  waiting: MutableState<Boolean>,
  starting: MutableState<Boolean>,
  saved: MutableState<Boolean>,
  password: MutableState<String>,
  status: MutableState<String>,
) {
  if (!isBusy(busy) && !isWaiting(waiting) && !isStarting(starting)) {
    setBusy(busy, true)
    try {
      val phone = activity.service ?: error("Service unavailable")
      val callState = phone.state.value.phase
      // check throws during an incoming, connecting, connected or held call, and the catch below
      // then shows the retry status with credentials left in place.
      check(callState !in setOf("incoming", "connecting", "connected", "held"))
      phone.disconnectAccount()
      withContext(Dispatchers.IO) { deleteCredentials(activity) }
      setSaved(saved, false)
      setPassword(password, "")
      setStatus(status, "Account deleted")
    } catch (_: Exception) {
      setStatus(status, "Account was not removed \u00b7 End the call and retry")
    } finally {
      setBusy(busy, false)
    }
  }
}
