/*
 * Click handler that gives touch feedback and then starts the activity built by the media object's
 * share call for a recording.
 */
package com.cyrodex.dialer

import android.view.View
import androidx.compose.runtime.MutableState
import com.cyrodex.dialer.data.RecordingRow

internal class ShareRecording(
    private val activity: OrderedPhoneActivity,
    private val recording: RecordingRow,
    private val touch: TouchFeedback,
    private val view: View,
    private val status: MutableState<String?>,
    private val sound: MutableState<Boolean>,
    private val vibration: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Feedback comes first, so it fires even if building or starting the share activity
        // throws. Any such exception becomes a status message.
        OrderedPhoneActivity.triggerFeedback(touch, view, sound, vibration); try {
            activity.startActivity(activity.media.share(recording.fileName))
        } catch (e: Exception) { OrderedPhoneActivity.setStatus(status, "Recording file unavailable") }
    }
}
