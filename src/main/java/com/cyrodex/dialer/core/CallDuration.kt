/*
 * Records when a call connected and ended, by elapsed and epoch clock, and reports its length.
 * Each moment is set once, and repeated or late calls are ignored.
 */
package com.cyrodex.dialer.core

import java.util.Locale

class CallDuration {
    var connectedAtElapsed: Long? = null
        private set
    var connectedAtEpoch: Long? = null
        private set
    var endedAtElapsed: Long? = null
        private set
    private var ended = false

    fun connected(elapsed: Long, epoch: Long) {
        if (ended || connectedAtElapsed != null) return
        connectedAtElapsed = elapsed
        connectedAtEpoch = epoch
    }

    fun end(elapsed: Long) {
        if (ended) return
        ended = true
        endedAtElapsed = elapsed
    }

    fun seconds(elapsed: Long): Long? {
        val start = connectedAtElapsed ?: return null
        // Counts to the end time if set, else to elapsed, never below zero. Example: start 1000
        // and end 62500 give 61.
        return (((endedAtElapsed ?: elapsed) - start).coerceAtLeast(0L)) / 1_000L
    }

    companion object {
        fun format(seconds: Long): String {
            val value = seconds.coerceAtLeast(0L)
            val hours = value / 3_600L
            val minutes = (value % 3_600L) / 60L
            val remaining = value % 60L
            // 3725 seconds formats as 1:02:05.
            return if (hours > 0L) "%d:%02d:%02d".format(Locale.ROOT, hours, minutes, remaining)
            else "%02d:%02d".format(Locale.ROOT, minutes, remaining)
        }
    }
}
