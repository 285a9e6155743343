/*
 * Declares suspending calls that fetch a mailbox snapshot and one message's audio bytes.
 */
package com.cyrodex.dialer.core

interface SharedMailboxAdapter {
    suspend fun fetch(binding: MailboxBinding): VoicemailSnapshot
    suspend fun audio(binding: MailboxBinding, message: VoicemailMessage): ByteArray
}
