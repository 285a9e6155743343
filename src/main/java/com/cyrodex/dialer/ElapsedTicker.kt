/*
 * Keeps a shared clock reading current while a call is connected and not yet ended, so elapsed
 * time can be derived from it.
 */
package com.cyrodex.dialer

import android.os.SystemClock
import androidx.compose.runtime.MutableLongState
import com.cyrodex.dialer.telephony.RuntimeCall
import kotlinx.coroutines.delay

internal suspend fun OrderedPhoneActivity.elapsedTicker(
    active: Boolean,
    call: RuntimeCall,
    elapsedNow: MutableLongState,
) {
    // Returns at once unless the call is active, has connected and has not ended.
    if (active && call.connectedAtElapsed != null && call.endedAtElapsed == null) {
        // Ticks once a second until the effect is cancelled.
        while (true) {
            setElapsedNow(elapsedNow, SystemClock.elapsedRealtime())
            delay(1_000)
        }
    }
}
