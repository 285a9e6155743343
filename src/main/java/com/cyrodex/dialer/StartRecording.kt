/*
 * Starts recording on service; throws IllegalStateException when service is null.
 */
package com.cyrodex.dialer

internal suspend fun OrderedPhoneActivity.startRecording() {
    checkNotNull(service) { "No active call" }.record(true)
}
