package com.cyrodex.dialer.core

internal object IncomingSwipe {
    /**
     * Only an upward swipe completes; NaN, infinite values and non-positive thresholds never do.
     */
    fun completes(offset: Float, threshold: Float, cancelled: Boolean = false): Boolean =
        !cancelled && offset.isFinite() && threshold.isFinite() && threshold > 0 && offset <= -threshold
}
