/*
 * Enforces the endpoint rules for each SIP profile, throwing IllegalArgumentException with a
 * message on mismatch, and recognises rtpmap-style telephone-event mappings.
 */
package com.cyrodex.dialer.core

object SipPolicy {
    fun validateEndpoint(profile: SipProfile, host: String, port: Int, transport: String) {
        when (profile) {
            SipProfile.MESSAGENET_DIRECT_TCP ->
                require(host == "sip.messagenet.it" && port == 5060 && transport == "TCP") {
                    "Explicit MessageNet TCP 5060 required"
                }
            SipProfile.PRIVATE_PBX_TLS ->
                require(host.isNotBlank() && port in 1..65535 && transport == "TLS") {
                    "Private TLS PBX required"
                }
        }
    }
    fun registrationAllowed(parallelWindowsVerified: Boolean): Boolean = parallelWindowsVerified
    /**
     * Accepts payload types 96 through 127 at clock rate 8000 with an optional "/1", so "101
     * telephone-event/8000" passes and null gives false.
     */
    fun telephoneEvent(mapping: String?): Boolean =
        mapping?.matches(Regex("(?:9[6-9]|1[01][0-9]|12[0-7]) telephone-event/8000(?:/1)?", RegexOption.IGNORE_CASE)) == true
}
