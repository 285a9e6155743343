/*
 * Updates introAge once per frame with the milliseconds since introStartedAt until it reaches
 * LaunchIntro.DURATION_MS, then clears introEligible; it returns at once if introEligible is
 * already false.
 */
package com.cyrodex.dialer

import android.os.SystemClock
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.withFrameNanos
import com.cyrodex.dialer.core.LaunchIntro

internal suspend fun OrderedPhoneActivity.runIntroFrames(introAge: MutableLongState) {
    if (!introEligible) {
        return
    }
    while (introAge.longValue < LaunchIntro.DURATION_MS) {
        withFrameNanos {
            introAge.longValue = SystemClock.elapsedRealtime() - introStartedAt
        }
    }
    introEligible = false
}
