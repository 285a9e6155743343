/*
 * Holds one voicemail's account, mailbox, provider id, caller, timing, audio hash and unread flag.
 */
package com.cyrodex.dialer.core

data class VoicemailMessage(
    val accountId: String,
    val mailboxId: String,
    val providerMessageId: String,
    val callerNumber: String,
    val receivedAt: Long,
    val durationSeconds: Long,
    val audioSha256: String,
    val isUnread: Boolean,
)
