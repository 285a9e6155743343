/*
 * Waits until two frames have passed, then runs the feedback callback.
 */
package com.cyrodex.dialer

import androidx.compose.runtime.withFrameNanos

suspend fun afterNavigationFrame(feedback: () -> Unit) {
    withFrameNanos { }
    withFrameNanos { }
    feedback()
}
