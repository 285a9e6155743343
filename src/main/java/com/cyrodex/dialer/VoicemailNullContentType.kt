package com.cyrodex.dialer

/**
 * Gives null for every item, whatever the argument.
 */
internal object VoicemailNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
