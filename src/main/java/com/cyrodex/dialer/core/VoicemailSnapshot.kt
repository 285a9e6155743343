/*
 * Pairs an account and mailbox with a revision string and its message list.
 */
package com.cyrodex.dialer.core

data class VoicemailSnapshot(
    val accountId: String,
    val mailboxId: String,
    val revision: String,
    val messages: List<VoicemailMessage>,
)
