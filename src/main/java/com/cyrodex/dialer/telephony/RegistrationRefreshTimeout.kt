/*
 * Refreshes registration, publishing the returned token through a shared reference before waiting.
 */
package com.cyrodex.dialer.telephony

import kotlinx.coroutines.withTimeout
import kotlin.jvm.internal.Ref

internal class RegistrationRefreshTimeout(
  private val refreshToken: Ref.ObjectRef<Long>,
  private val owner: LinphoneEngine,
) {
  suspend operator fun invoke() {
    refreshToken.element = owner.refreshRegistration()
    // Throws TimeoutCancellationException if neither settled state arrives within 20 seconds.
    withTimeout(20_000L) { RegistrationFirstAwait(owner).invoke() }
  }
}
