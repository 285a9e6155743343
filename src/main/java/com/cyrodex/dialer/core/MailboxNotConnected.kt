/*
 * An IllegalStateException that always carries the same fixed code as its message.
 */
package com.cyrodex.dialer.core

class MailboxNotConnected : IllegalStateException("SHARED_VOICEMAIL_NOT_CONNECTED")
