/*
 * Cancels the activity's receiver in the same way, as its own suspending entry point.
 */
package com.cyrodex.dialer

internal suspend fun cancelProvisioningAfterCancel(activity: AccountActivity) {
    activity.receiver.cancel()
}
