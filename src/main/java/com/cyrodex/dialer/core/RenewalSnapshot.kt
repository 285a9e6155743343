package com.cyrodex.dialer.core

import java.time.Instant

/** Reviewed source snapshot. Timestamps are injected, never read from the device clock here. */
data class RenewalSnapshot(
    val source: String,
    val reviewed: Boolean,
    val generatedAt: Instant,
    val expiresAt: Instant,
    val rows: List<Renewal>,
)
