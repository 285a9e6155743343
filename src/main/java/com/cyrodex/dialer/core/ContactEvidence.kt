/*
 * One source's record claiming an E.164 number, with an optional receipt, account, customer and
 * acceptance or verification flags.
 */
package com.cyrodex.dialer.core

data class ContactEvidence(
    val source: String,
    val sourceId: String,
    val e164: String,
    val durableReceipt: String? = null,
    val accountId: String? = null,
    val customerId: String? = null,
    val crmAccepted: Boolean = false,
    val providerVerified: Boolean = false,
)
