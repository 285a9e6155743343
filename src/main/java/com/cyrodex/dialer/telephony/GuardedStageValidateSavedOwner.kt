/*
 * Passes its four arguments unchanged to validateSavedOwner on this service and suspends until it
 * returns.
 */
package com.cyrodex.dialer.telephony

import kotlinx.coroutines.Job

internal suspend fun CallService.guardedStageValidateSavedOwner(
    enrolledCipherHash: String?,
    expectedSequence: Long,
    prepareCall: Job,
    approvedCipherHash: String?,
) {
    validateSavedOwner(enrolledCipherHash, expectedSequence, prepareCall, approvedCipherHash)
}
