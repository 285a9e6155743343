/*
 * Defers touch feedback until after the navigation frame, then plays it through the given callback
 * only if the phone screen is still visible at that moment.
 */
package com.cyrodex.dialer

import androidx.compose.runtime.MutableState
import android.view.View

internal suspend fun playNavigationFeedback(
    activity: OrderedPhoneActivity,
    touch: TouchFeedback,
    view: View,
    sound: MutableState<Boolean>,
    vibration: MutableState<Boolean>,
    feedback: (TouchFeedback, View, MutableState<Boolean>, MutableState<Boolean>) -> Unit,
) {
    afterNavigationFrame {
        if (activity.phoneVisible) feedback(touch, view, sound, vibration)
    }
}
