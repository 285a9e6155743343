/*
 * Forwards the stored type to the activity's service preferBuiltIn, throwing IllegalStateException
 * without a service.
 */
package com.cyrodex.dialer

internal class PreferBuiltInAction(private val activity: OrderedPhoneActivity, private val type: Int) {
    suspend fun invoke() {
        (activity.service ?: error("Phone unavailable")).preferBuiltIn(type)
    }
}
