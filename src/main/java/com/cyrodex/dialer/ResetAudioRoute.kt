/*
 * Clears the audio request lock along with the pending and status route state in one step.
 */
package com.cyrodex.dialer

import androidx.compose.runtime.MutableState
import com.cyrodex.dialer.core.OwnedAudioRequestLock

internal fun OrderedPhoneActivity.resetAudioRoute(
    audioRequestLock: OwnedAudioRequestLock,
    audioRoutePending: MutableState<Boolean>,
    audioRouteStatus: MutableState<String?>,
) {
    // The lock is reset before the observable state changes.
    audioRequestLock.reset()
    audioRoutePending.value = false
    audioRouteStatus.value = null
}
