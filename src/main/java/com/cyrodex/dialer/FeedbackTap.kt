/*
 * Wraps the tap feedback inputs into a no-argument function that calls
 * OrderedPhoneActivity.feedback when invoked.
 */
package com.cyrodex.dialer

import android.view.View
import androidx.compose.runtime.MutableState

internal class FeedbackTap(
    private val touch: TouchFeedback,
    private val view: View,
    private val soundState: MutableState<Boolean>,
    private val vibrationState: MutableState<Boolean>
) : () -> Unit {
    /**
     * Passes the MutableState holders themselves, not their current Boolean values.
     */
    override fun invoke() = OrderedPhoneActivity.feedback(touch, view, soundState, vibrationState)
}
