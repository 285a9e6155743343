package com.cyrodex.dialer.telephony

/**
 * A Bluetooth headset known to the system, saved or connected; the id stays the same across calls.
 */
data class CallRoute(val id: String, val name: String)
