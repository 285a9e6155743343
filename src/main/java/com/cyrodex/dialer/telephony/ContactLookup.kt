/*
 * Looks up contacts for the incoming number; a blank number or any thrown failure yields an empty
 * list.
 */
package com.cyrodex.dialer.telephony

internal class ContactLookup(
    private val incomingNumber: String,
    private val service: CallService,
) {
    suspend fun run() = runCatching {
        if (incomingNumber.isBlank()) emptyList() else service.database.dao().contactsFor(incomingNumber)
    }.getOrDefault(emptyList())
}
