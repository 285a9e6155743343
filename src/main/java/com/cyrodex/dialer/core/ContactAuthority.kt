/*
 * Lists the contact authority states, from unresolved to ambiguous.
 */
package com.cyrodex.dialer.core

enum class ContactAuthority {
    UNRESOLVED, HISTORY_ONLY, AGENDA, SAVED_AGENDA, SAVED_LOCAL, ACCEPTED_CRM, AMBIGUOUS
}
