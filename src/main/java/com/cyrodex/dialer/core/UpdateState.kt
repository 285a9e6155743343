/*
 * Immutable snapshot of update phase, release, downloaded bytes and message.
 */
package com.cyrodex.dialer.core

data class UpdateState(
    val phase: UpdatePhase,
    val release: UpdateRelease? = null,
    val ready: UpdateReady? = null,
    val downloadedBytes: Long = 0,
    val message: String = "",
)
