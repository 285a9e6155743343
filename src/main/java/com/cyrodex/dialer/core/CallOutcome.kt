/*
 * Maps how a call ended to a result label. Unconnected incoming calls are checked first, so
 * elsewhere statuses outrank declined, which outranks missed.
 */
package com.cyrodex.dialer.core

object CallOutcome {
    fun result(
        incoming: Boolean,
        connected: Boolean,
        declined: Boolean,
        failed: Boolean,
        terminalStatus: String? = null,
    ): String = when {
        incoming && !connected && terminalStatus == "AcceptedElsewhere" -> "accepted_elsewhere"
        incoming && !connected && terminalStatus == "DeclinedElsewhere" -> "declined_elsewhere"
        incoming && !connected && declined -> "declined"
        incoming && !connected -> "missed"
        failed -> "failed"
        else -> "ended"
    }
}
