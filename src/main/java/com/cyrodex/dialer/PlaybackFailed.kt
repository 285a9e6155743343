/*
 * Callback that writes a playback failure message into the given status state.
 */
package com.cyrodex.dialer

import androidx.compose.runtime.MutableState

internal class PlaybackFailed(private val status: MutableState<String?>) : () -> Unit {
    override fun invoke() {
        OrderedPhoneActivity.setStatus(status, "Playback unavailable")
    }
}
