package com.cyrodex.dialer

/**
 * Availability shown on a contact's avatar; a contact with no known status carries null instead.
 */
enum class ContactAvailabilityStatus { AVAILABLE, UNAVAILABLE, UNKNOWN }
