/*
 * Click handler that gives touch feedback and then stops playback through the activity's media
 * object. Unlike play and share, it catches no exceptions.
 */
package com.cyrodex.dialer

import android.view.View
import androidx.compose.runtime.MutableState

internal class StopPlayback(private val activity: OrderedPhoneActivity, private val touch: TouchFeedback, private val view: View, private val sound: MutableState<Boolean>, private val vibration: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        OrderedPhoneActivity.triggerFeedback(touch, view, sound, vibration); activity.media.stop()
    }
}
