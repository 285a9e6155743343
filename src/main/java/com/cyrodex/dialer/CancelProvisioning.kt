/*
 * Cancels the activity's receiver from a suspending context.
 */
package com.cyrodex.dialer

internal suspend fun cancelProvisioning(activity: AccountActivity) {
    activity.receiver.cancel()
}
