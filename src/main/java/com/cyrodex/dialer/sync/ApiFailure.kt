/*
 * Exception holding an HTTP status whose message is chosen by status, with a generic fallback.
 */
package com.cyrodex.dialer.sync

class ApiFailure(val status: Int) : Exception(
    when (status) {
        401 -> "Device authorization required"
        403 -> "Permission required"
        409 -> "Sync review required"
        413 -> "Recording exceeds upload limit"
        else -> "Sync unavailable"
    },
)
