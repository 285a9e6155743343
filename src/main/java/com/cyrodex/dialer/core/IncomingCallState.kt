/*
 * Tells whether a native state string marks an incoming call that is still pending.
 */
package com.cyrodex.dialer.core

object IncomingCallState {
    fun pending(nativeState: String): Boolean =
        nativeState in setOf("IncomingReceived", "PushIncomingReceived", "IncomingEarlyMedia")
}
