/*
 * Wraps the feedback trigger as a no-argument function object, so UI callbacks can pass it around
 * and fire sound and vibration feedback.
 */
package com.cyrodex.dialer

import android.view.View
import androidx.compose.runtime.MutableState

internal class FeedbackReference(private val touch: TouchFeedback, private val view: View, private val sound: MutableState<Boolean>, private val vibration: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        OrderedPhoneActivity.triggerFeedback(touch, view, sound, vibration)
    }
}
