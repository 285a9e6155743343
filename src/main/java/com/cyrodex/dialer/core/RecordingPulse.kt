/*
 * Computes the pulsing alpha of the recording indicator and maps recording errors to short
 * messages.
 */
package com.cyrodex.dialer.core

internal object RecordingPulse {
    const val PERIOD_MS = 2_400L

    /**
     * The alpha cycles every 2400 ms between 1.0 and 0.55, starting at 1.0; at 1200 ms it is 0.55.
     * Negative ages count as 0.
     */
    fun alpha(ageMs: Long, motion: Boolean = true): Float =
        if (!motion) 1f
        else (0.775 + 0.225 * kotlin.math.cos(2.0 * Math.PI * (ageMs.coerceAtLeast(0) % PERIOD_MS) / PERIOD_MS)).toFloat()

    /**
     * Any error that mentions an audio route, in any letter case, gets the audio prompt; every
     * other error gets the generic retry text.
     */
    fun message(error: String?): String? = if (error == null) null
        else if (error == "Audio route required" || error == "Choose audio" || error.contains("audio route", ignoreCase = true)) "Choose audio"
        else "Check the call and try again"
}
