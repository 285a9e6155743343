package com.cyrodex.dialer

/**
 * Returns the same constant on every call and never suspends.
 */
private suspend fun publicAccess(): String = "public-access"
