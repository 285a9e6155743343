/*
 * Validates a voicemail snapshot against its mailbox binding, checks downloaded audio against a
 * message's SHA-256 digest, and extracts a dialable caller number. validate throws
 * IllegalArgumentException on any breach, while the other two methods return false or null
 * instead.
 */
package com.cyrodex.dialer.core

import java.security.MessageDigest

object SharedVoicemail {
    const val unansweredSeconds = 10

    fun validate(binding: MailboxBinding, snapshot: VoicemailSnapshot): VoicemailSnapshot {
        require(binding.accountId.isNotBlank() && binding.mailboxId.isNotBlank())
        require(snapshot.accountId == binding.accountId && snapshot.mailboxId == binding.mailboxId)
        require(snapshot.revision.isNotBlank() && snapshot.revision.length <= 256)
        require(snapshot.messages.size <= 10_000)
        val ids = HashSet<String>()
        snapshot.messages.forEach {
            require(it.accountId == binding.accountId && it.mailboxId == binding.mailboxId)
            // ids.add returns false for a repeated provider id, so a duplicate message fails this
            // require.
            require(it.providerMessageId.isNotBlank() && it.providerMessageId.length <= 256 && ids.add(it.providerMessageId))
            require(it.receivedAt > 0 && it.durationSeconds in 1..600)
            require(Regex("[a-fA-F0-9]{64}").matches(it.audioSha256))
            require(it.callerNumber.length <= 128)
        }
        return snapshot.copy(messages = snapshot.messages.toList())
    }

    /**
     * Rejects empty input and anything over 32 MiB, then compares the lowercase hex digest
     * ignoring case.
     */
    fun verifyAudio(message: VoicemailMessage, bytes: ByteArray): Boolean =
        bytes.isNotEmpty() && bytes.size <= 32 * 1024 * 1024 &&
            MessageDigest.getInstance("SHA-256").digest(bytes)
                .joinToString("") { "%02x".format(it) }
                .equals(message.audioSha256, ignoreCase = true)

    /**
     * Needs a plus sign, a non-zero digit and 6 to 14 more digits, so "+3902123456" passes and
     * "0212345" gives null.
     */
    fun callable(message: VoicemailMessage): String? =
        message.callerNumber.takeIf { Regex("\\+[1-9][0-9]{6,14}").matches(it) }
}
