package com.cyrodex.dialer

import android.view.View
import androidx.compose.runtime.MutableState

class FeedbackCallback2(private val touch: TouchFeedback, private val view: View, private val sound: MutableState<Boolean>, private val vibration: MutableState<Boolean>) : () -> Unit {

    /** Plays the touch feedback according to the sound and vibration settings. */
    override operator fun invoke() {
        // Passes the state holders themselves, not their current values, to the shared feedback
        // function.
        OrderedPhoneActivity.feedback(touch, view, sound, vibration)
    }
}
