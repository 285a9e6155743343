/*
 * Only the first claim counts; it returns true for an unrestored, non-incoming launch.
 */
package com.cyrodex.dialer.core

class ColdLaunchGate {
    private var consumed = false

    @Synchronized
    fun claim(restored: Boolean, incomingIntent: Boolean): Boolean {
        if (consumed) return false
        consumed = true
        return !restored && !incomingIntent
    }
}
