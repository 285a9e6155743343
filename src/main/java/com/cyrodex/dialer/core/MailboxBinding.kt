/*
 * Pairs an account id with a mailbox id as a value type.
 */
package com.cyrodex.dialer.core

data class MailboxBinding(
    val accountId: String,
    val mailboxId: String,
)
