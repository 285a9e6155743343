package com.cyrodex.dialer.telephony

import com.cyrodex.dialer.core.IncomingAvailability

internal class RecoveryAccountCheck(private val service: CallService) {
  /**
   * Recovery is allowed only if the current account hash matches the stored approved hash, and
   * that stored hash is unchanged afterwards.
   */
  suspend operator fun invoke(): Boolean {
    val approved = service.getSharedPreferences(
      "sip-authorization",
      android.content.Context.MODE_PRIVATE,
    ).getString("successfulAccountCipherHash", null)
    val actual = service.accountCipherHash()
    if (!IncomingAvailability.accountMatches(approved, actual)) return false
    // The stored hash is read again so a change made while hashing is noticed.
    return service.getSharedPreferences(
      "sip-authorization",
      android.content.Context.MODE_PRIVATE,
    ).getString("successfulAccountCipherHash", null) == approved
  }
}
