/*
 * Treats registration as settled when it succeeded or failed outright.
 */
package com.cyrodex.dialer.telephony

internal class RegistrationStateMatcher {
  operator fun invoke(value: String): Boolean = value == "registered" || value == "registration_failed"
}
