/*
 * Immutable call record in which every field has a default, so RuntimeCall() yields an idle,
 * unregistered state with an empty number, and copy() changes single fields.
 */
package com.cyrodex.dialer.telephony

data class RuntimeCall(
    val registration: String = "not_registered",
    val phase: String = "idle",
    val number: String = "",
    val muted: Boolean = false,
    val recording: Boolean = false,
    val error: String? = null,
    val connectedAtElapsed: Long? = null,
    val endedAtElapsed: Long? = null,
    val durationSeconds: Long? = null,
    val callId: String? = null,
    val callerName: String? = null,
    val prompt: String? = null,
    val protocolError: String? = null,
)
