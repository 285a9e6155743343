/*
 * Suspends the coroutine for the given milliseconds, cancellable like delay.
 */
package com.cyrodex.dialer.telephony

import kotlinx.coroutines.delay

internal class RecoveryDelay { suspend operator fun invoke(milliseconds: Long) = delay(milliseconds) }
