/*
 * Copies activity.media.playback() into playback every 250 ms while the scope stays active, but
 * only when the destination is History and the filter is Recordings.
 */
package com.cyrodex.dialer

import androidx.compose.runtime.MutableState
import com.cyrodex.dialer.media.PlaybackStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun CoroutineScope.pollPlayback(
    destination: String,
    activity: OrderedPhoneActivity,
    historyFilter: MutableState<String>,
    playback: MutableState<PlaybackStatus>,
) {
    // The condition is checked only once, on entry; any other destination or filter returns
    // immediately.
    if (destination == "History" && historyFilter.value == "Recordings") {
        while (isActive) {
            playback.value = activity.media.playback()
            delay(250)
        }
    }
}
