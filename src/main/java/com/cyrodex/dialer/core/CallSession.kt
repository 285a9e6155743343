/*
 * Pairs a call id with its phase and telephone-event negotiation flag.
 */
package com.cyrodex.dialer.core

data class CallSession(val id: String, val phase: CallPhase, val telephoneEventNegotiated: Boolean)
