/*
 * Immutable DTMF digit log for one call, where each change returns a copy.
 */
package com.cyrodex.dialer.core

data class DtmfSequence(
    val callId: String? = null,
    val digits: String = "",
    val visible: Boolean = true,
    val truncated: Boolean = false,
) {
    /**
     * Resets when the call closes or its id changes, and keeps the digits for the same id.
     */
    fun forCall(id: String?, open: Boolean): DtmfSequence =
        if (!open || id == null) DtmfSequence() else if (id == callId) this else DtmfSequence(callId = id)

    fun accepted(id: String?, digit: Char): DtmfSequence {
        if (id == null || id != callId || digit !in "0123456789*#") return this
        // At 4096 digits the oldest digit is dropped, so the length stays 4096 and truncated stays
        // true.
        val full = digits.length >= MAX_DIGITS
        val retained = if (full) digits.takeLast(MAX_DIGITS - 1) else digits
        return copy(digits = retained + digit, truncated = truncated || full)
    }

    fun toggleVisibility(): DtmfSequence = copy(visible = !visible)

    companion object {
        const val MAX_DIGITS = 4096
    }
}
