/*
 * Holds a string key and string value with a Long updatedAt value.
 */
package com.cyrodex.dialer.data

data class CacheRow(
    val key: String,
    val value: String,
    val updatedAt: Long,
)
