/*
 * Gathers contact maps and lists into one read-only value; every field defaults to empty, so
 * ContactSnapshot() is a valid empty state.
 */
package com.cyrodex.dialer.data

import com.cyrodex.dialer.ContactAvailabilityStatus

/**
 * Map keys are plain strings; nothing here ties a key to a row field.
 */
data class ContactSnapshot(
    val sourceById: Map<String, ContactRow> = emptyMap(),
    val displayedById: Map<String, ContactRow> = emptyMap(),
    val editableByPhone: Map<String, ContactRow> = emptyMap(),
    val labelsByPhone: Map<String, String> = emptyMap(),
    val representativeRows: List<ContactRow> = emptyList(),
    val defaultRowsByFilter: Map<String, List<ContactRow>> = emptyMap(),
    val clientAvailability: Map<String, ContactAvailabilityStatus> = emptyMap(),
    val directoryAvailability: Map<String, ContactAvailabilityStatus> = emptyMap(),
)
