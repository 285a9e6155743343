/*
 * Click handler that gives touch feedback and then asks the activity's media object to play a
 * recording. Failures end up as a message in a shared status state.
 */
package com.cyrodex.dialer

import android.view.View
import androidx.compose.runtime.MutableState
import com.cyrodex.dialer.data.RecordingRow

internal class PlayRecording(
    private val activity: OrderedPhoneActivity,
    private val recording: RecordingRow,
    private val touch: TouchFeedback,
    private val view: View,
    private val status: MutableState<String?>,
    private val sound: MutableState<Boolean>,
    private val vibration: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Feedback is triggered before the try block, so it still fires when play throws.
        OrderedPhoneActivity.triggerFeedback(touch, view, sound, vibration); try {
            // The completion callback does nothing. A failure the player reports later sets
            // "Playback unavailable", while an exception thrown here sets a different message.
            activity.media.play(recording.fileName, PlaybackCompleted, PlaybackFailed(status))
        } catch (e: Exception) { OrderedPhoneActivity.setStatus(status, "Recording file unavailable") }
    }
}
