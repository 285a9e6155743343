/*
 * Asks the call service whether recovery may be scheduled for this engine and generation.
 */
package com.cyrodex.dialer.telephony

internal class RecoveryAllowedCheck(
  private val service: CallService,
  private val owner: LinphoneEngine,
  private val generation: Long,
) {
  operator fun invoke(): Boolean =
    service.scheduleRegistrationRecoveryAllowed(owner, generation)
}
