package com.cyrodex.dialer.core

import android.app.NotificationManager

/** Owns availability-channel selection and callback de-duplication. */
object AvailabilityNotification {
    /**
     * Channel ids; a different string is a separate channel with its own user settings.
     */
    const val LEGACY_CHANNEL = "availability"
    const val QUIET_CHANNEL = "availability-quiet-v1"

    /**
     * Only a legacy channel at IMPORTANCE_NONE keeps the legacy id; every other combination,
     * including nulls, yields the quiet channel.
     */
    fun channel(legacyImportance: Int?, quietImportance: Int?): String = when {
        legacyImportance == NotificationManager.IMPORTANCE_NONE -> LEGACY_CHANNEL
        quietImportance == NotificationManager.IMPORTANCE_NONE -> QUIET_CHANNEL
        else -> QUIET_CHANNEL
    }

    /**
     * Publishes only while receiving and while the phases allow a change; an owned notification
     * is published again only when the registration actually changed.
     */
    fun shouldPublish(
        owned: Boolean,
        previous: String?,
        current: String,
        receiving: Boolean,
        uiPhase: String,
        nativePhase: String?,
    ): Boolean = receiving && IncomingAvailability.mayChange(uiPhase, nativePhase) &&
        (!owned || previous != current)
}
