/*
 * Effect cleanup that stops the activity from showing over the lock screen and from turning the
 * screen on.
 */
package com.cyrodex.dialer

import androidx.compose.runtime.DisposableEffectResult

internal class ShowWhenLockedDisposable(private val activity: OrderedPhoneActivity) :
    DisposableEffectResult {
    override fun dispose() {
        activity.setShowWhenLocked(false)
        activity.setTurnScreenOn(false)
    }
}
