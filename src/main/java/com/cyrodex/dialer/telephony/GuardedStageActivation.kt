/*
 * Runs activationStage for the given stage, suspending until it returns.
 */
package com.cyrodex.dialer.telephony

internal suspend fun CallService.guardedStageActivation(stage: String) {
    activationStage(stage)
}
