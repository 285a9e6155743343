/*
 * Accepts a call once registration has settled either way, or its availability connection failed.
 */
package com.cyrodex.dialer.telephony

internal class ReceiveCallsMatcher {
  operator fun invoke(call: RuntimeCall): Boolean =
    call.registration == "registered" || call.registration == "registration_failed" || call.error == "Incoming call availability could not connect"
}
