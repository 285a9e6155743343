/*
 * Suspends until the engine's registration flow first reports a settled state.
 */
package com.cyrodex.dialer.telephony

import kotlinx.coroutines.flow.first

internal class RegistrationFirstAwait(private val owner: LinphoneEngine) {
  suspend operator fun invoke() { owner.registration.first { RegistrationStateMatcher()(it) } }
}
