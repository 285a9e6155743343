/*
 * Holds one renewal row: its ids, due date, optional phone number, state and whether the current
 * cycle is signed.
 */
package com.cyrodex.dialer.core

import java.time.LocalDate

data class Renewal(
    val id: String,
    val accountId: String,
    val customerId: String,
    val due: LocalDate,
    val e164: String?,
    val state: String,
    val signedCurrentCycle: Boolean,
)
