/*
 * Reports the error to the receiver before cancelling it, in that order.
 */
package com.cyrodex.dialer

internal suspend fun failAndCancelProvisioning(activity: AccountActivity, error: Exception) {
    activity.receiver.failure(error)
    activity.receiver.cancel()
}
