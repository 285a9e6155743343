/*
 * Rejects digits outside 0-9, * and #, then requires a connected call with negotiated
 * telephone-event.
 */
package com.cyrodex.dialer.core

object Dtmf {
    fun validate(call: CallSession, digit: Char) {
        require(digit in "0123456789*#") { "Invalid DTMF digit" }
        check(call.phase == CallPhase.CONNECTED && call.telephoneEventNegotiated) { "Negotiated RTP DTMF required" }
    }
}
