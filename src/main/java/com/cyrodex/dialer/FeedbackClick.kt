/*
 * Binds a touch source, a view and the sound and vibration state holders into a () -> Unit that
 * calls feedback with them.
 */
package com.cyrodex.dialer

import android.view.View
import androidx.compose.runtime.MutableState

internal class FeedbackClick(
    private val touch: TouchFeedback,
    private val view: View,
    private val soundState: MutableState<Boolean>,
    private val vibrationState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        feedback(touch, view, soundState, vibrationState)
    }
}
