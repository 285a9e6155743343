/*
 * Formats an epoch-millisecond timestamp in the given zone and omits the year when it matches
 * now's year. Zero or negative timestamps give "No date".
 */
package com.cyrodex.dialer.core

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

object CallHistoryDate {
    fun format(timestamp: Long, zone: ZoneId, now: Instant): String {
        if (timestamp <= 0L) return "No date"
        val call = Instant.ofEpochMilli(timestamp).atZone(zone)
        val current = now.atZone(zone)
        val pattern = if (call.year == current.year) "d MMM · HH:mm" else "d MMM uuuu · HH:mm"
        return call.format(DateTimeFormatter.ofPattern(pattern, Locale.ENGLISH))
    }
}
