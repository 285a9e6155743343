package com.cyrodex.dialer

/**
 * Gives null for every item, whatever the argument.
 */
internal object VoicemailNullKey : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
