/*
 * A shared no-op callback used as the playback completion handler.
 */
package com.cyrodex.dialer

internal object PlaybackCompleted : () -> Unit {
    override fun invoke() {}
}
