/*
 * Ranks the contact evidence for one E.164 number into a ContactAuthority. Each qualifying tier is
 * first checked for conflicting ids, so a conflict in any tier gives AMBIGUOUS even when a higher
 * tier also matches; otherwise the highest non-empty tier wins.
 */
package com.cyrodex.dialer.core

object Contacts {
    fun authority(phone: String, evidence: List<ContactEvidence>): ContactAuthority {
        // Requires a '+', a nonzero first digit and 7 to 15 digits in total.
        require(phone.matches(Regex("\\+[1-9][0-9]{6,14}")))
        val matches = evidence.filter { it.e164 == phone }
        val local = matches.filter { it.source == "cyrodex-local" && !it.durableReceipt.isNullOrBlank() }
        // Two local entries with sourceIds a and b give AMBIGUOUS, while repeated entries with the
        // same id count once.
        local.map { it.sourceId }.distinct().takeIf { it.size > 1 }?.let { return ContactAuthority.AMBIGUOUS }
        val crm = matches.filter { it.source == "crm" && it.crmAccepted && !it.accountId.isNullOrBlank() && it.customerId?.matches(Regex("IT[0-9]+")) == true }
        crm.map { it.accountId }.distinct().takeIf { it.size > 1 }?.let { return ContactAuthority.AMBIGUOUS }
        val agenda = matches.filter { it.source == "android-agenda" && it.providerVerified && it.sourceId.isNotBlank() }
        agenda.map { it.sourceId }.distinct().takeIf { it.size > 1 }?.let { return ContactAuthority.AMBIGUOUS }
        return when {
            local.isNotEmpty() -> ContactAuthority.SAVED_LOCAL
            crm.isNotEmpty() -> ContactAuthority.ACCEPTED_CRM
            agenda.isNotEmpty() -> ContactAuthority.SAVED_AGENDA
            // Agenda entries that are unverified or have a blank id still outrank history.
            matches.any { it.source == "android-agenda" } -> ContactAuthority.AGENDA
            matches.any { it.source == "history" } -> ContactAuthority.HISTORY_ONLY
            else -> ContactAuthority.UNRESOLVED
        }
    }

    fun showSaveFields(authority: ContactAuthority): Boolean =
        authority in setOf(ContactAuthority.UNRESOLVED, ContactAuthority.HISTORY_ONLY, ContactAuthority.AGENDA)
}
