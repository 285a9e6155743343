/*
 * Times a launch intro that fades in the app label letter by letter and then fades it out, or
 * shows it briefly without motion.
 */
package com.cyrodex.dialer.core

internal object LaunchIntro {
    const val LABEL = "Cyrodex Dialer"
    const val DURATION_MS = 800L
    const val STATIC_DURATION_MS = 180L

    /**
     * Shows only while in the foreground, idle and with a known service state: for ages 0 to 799
     * ms with motion, or 0 to 179 ms without.
     */
    fun visible(age: Long, foreground: Boolean, serviceKnown: Boolean, phase: String, motion: Boolean): Boolean =
        foreground && serviceKnown && phase == "idle" &&
            age in 0 until if (motion) DURATION_MS else STATIC_DURATION_MS

    /**
     * Letter i starts fading in at 100 + 30·i ms and takes 160 ms; for example, index 2 at 220 ms
     * gives (220 - 100 - 60) / 160 = 0.375.
     */
    fun letterAlpha(age: Long, index: Int, motion: Boolean): Float =
        if (!motion) 1f else if (index !in LABEL.indices || age < 0) 0f
        else ((age - 100 - index * 30) / 160f).coerceIn(0f, 1f)

    /**
     * Fades out over the last 100 ms; at 750 ms the opacity is 0.5.
     */
    fun opacity(age: Long, motion: Boolean): Float =
        if (!motion) 1f else ((DURATION_MS - age) / 100f).coerceIn(0f, 1f)
}
