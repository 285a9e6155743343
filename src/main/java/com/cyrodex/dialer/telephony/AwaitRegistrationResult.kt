/*
 * Suspends until the registration flow first emits "registered" or "registration_failed",
 * returning it.
 */
package com.cyrodex.dialer.telephony

import kotlinx.coroutines.flow.first

internal suspend fun awaitRegistrationResult(engine: LinphoneEngine): String =
    engine.registration.first {
        it == "registered" || it == "registration_failed"
    }
