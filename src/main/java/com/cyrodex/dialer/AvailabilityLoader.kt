/*
 * Checks whether a recording's file is available and writes the result into a shared Compose
 * state. The check runs on the IO dispatcher, so load must be called from a coroutine.
 */
package com.cyrodex.dialer

import androidx.compose.runtime.MutableState
import com.cyrodex.dialer.data.RecordingRow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class AvailabilityLoader(
    private val activity: OrderedPhoneActivity,
    private val recording: RecordingRow,
    private val available: MutableState<Boolean>,
) {
    suspend fun load() {
        // Any failure while checking the file counts as unavailable
        val result = withContext(Dispatchers.IO) {
            runCatching { activity.media.isAvailable(recording.fileName, recording.sha256) }.getOrDefault(false)
        }
        // This runs after withContext returns, so the state is written back on the caller's
        // dispatcher, not on IO.
        OrderedPhoneActivity.setAvailable(available, result)
    }
}
