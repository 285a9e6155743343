/*
 * Pairs receiver.consumeIfPresent() with receiver.pcStatus(), called in that order.
 */
package com.cyrodex.dialer

internal fun provisioningStatus(activity: AccountActivity): Pair<Boolean, String?> {
    val imported = activity.receiver.consumeIfPresent()
    return imported to activity.receiver.pcStatus()
}
