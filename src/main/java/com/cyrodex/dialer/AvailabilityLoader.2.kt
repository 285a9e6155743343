package com.cyrodex.dialer

import androidx.compose.runtime.MutableState
import com.cyrodex.dialer.data.RecordingRow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AvailabilityLoader(private val activity: OrderedPhoneActivity, private val row: RecordingRow, private val available: MutableState<Boolean>) {

    /** Checks whether the related recording is available on the IO dispatcher and stores the result. */
    suspend fun load() {
        val result = withContext(Dispatchers.IO) {
            checkRecordingAvailable(activity, row)
        }
        // Set after withContext returns, so the state changes on the caller's dispatcher, not an
        // IO thread.
        available.value = result
    }
}
