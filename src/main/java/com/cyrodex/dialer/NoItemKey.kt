package com.cyrodex.dialer

// Default item key for lazy lists: no explicit key.
private object NoItemKey : (Any?) -> Void? {
    /**
     * Void? has no instances besides null, so this always yields null.
     */
    override fun invoke(value: Any?): Void? = null
}
