/*
 * Mailbox adapter for the unconnected state: fetch and audio throw MailboxNotConnected on every
 * call.
 */
package com.cyrodex.dialer.core

class UnconfiguredMailboxAdapter : SharedMailboxAdapter {
    override suspend fun fetch(binding: MailboxBinding): VoicemailSnapshot = throw MailboxNotConnected()
    override suspend fun audio(binding: MailboxBinding, message: VoicemailMessage): ByteArray =
        throw MailboxNotConnected()
}
