package com.cyrodex.dialer

/**
 * Returns the fixed string "public-access" and does no suspending work.
 */
internal suspend fun publicAccess(): String = "public-access"
