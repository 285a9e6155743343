/*
 * Reports whether a related recording's file is available, treating any thrown failure as false.
 * Unlike AvailabilityLoader, it runs on the caller's dispatcher.
 */
package com.cyrodex.dialer

import com.cyrodex.dialer.data.RecordingRow

internal class RelatedAvailabilityCheck(
    private val activity: OrderedPhoneActivity,
    private val relatedRecording: RecordingRow,
) {
    suspend fun check(): Boolean {
        return runCatching {
            activity.media.isAvailable(relatedRecording.fileName, relatedRecording.sha256)
        }.getOrDefault(false)
    }
}
