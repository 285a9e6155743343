package com.cyrodex.dialer.media

/**
 * What the recordings player is doing; the all-default value means nothing plays.
 */
data class PlaybackStatus(
    val fileName: String? = null,
    val positionMs: Int = 0,
    val durationMs: Int = 0,
)
