/*
 * Builds the caller label for an incoming call from a contact name or the number.
 */
package com.cyrodex.dialer.core

internal object IncomingIdentity {
    /**
     * Returns null unless there is exactly one name and, once trimmed, it is non-empty and has no
     * control characters.
     */
    fun contactName(names: List<String>): String? =
        names.singleOrNull()?.trim()?.takeIf { name ->
            name.isNotEmpty() && name.none(Char::isISOControl)
        }

    fun label(number: String, name: String?): String =
        name?.takeIf(String::isNotBlank) ?: number.ifBlank { "Unknown caller" }
}
