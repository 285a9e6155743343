/*
 * Holds the retry rules for availability recovery and the suspend helpers that run a retry loop,
 * guard side effects and cancel the recovery job. retryDelayMs maps attempt 0 to 2000 ms and
 * attempt 4 to 60000 ms, and returns null from attempt 5 on. mayRetry requires every flag, a phase
 * allowing change, a registration state of not_registered or registration_failed, and an unchanged
 * generation.
 */
package com.cyrodex.dialer.core

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException

/** Availability recovery retry rules. */
object AvailabilityRecovery {
    private val delays = listOf<Long>(2_000, 5_000, 15_000, 30_000, 60_000)

    fun retryDelayMs(attempt: Int): Long? = delays.getOrNull(attempt)

    fun mayRetry(
        enabled: Boolean,
        optOut: Boolean,
        approved: Boolean,
        notificationsAllowed: Boolean,
        networkAvailable: Boolean,
        uiPhase: String,
        nativePhase: String?,
        registration: String,
        startGeneration: Long,
        currentGeneration: Long,
    ): Boolean = enabled && !optOut && approved && notificationsAllowed && networkAvailable &&
        IncomingAvailability.mayChange(uiPhase, nativePhase) &&
        registration in setOf("not_registered", "registration_failed") &&
        startGeneration == currentGeneration
}

internal suspend fun runAvailabilityRecovery(
    budget: AvailabilityRetryBudget,
    generation: Long,
    allowed: () -> Boolean,
    authority: suspend () -> Boolean,
    sleep: suspend (Long) -> Unit,
    refreshAndAwait: suspend () -> Unit,
    timedOut: () -> Unit,
    registered: () -> Boolean,
    failed: () -> Unit,
    abandoned: () -> Unit = {},
) {
    // Each pass draws its delay from the budget, and the loop ends when the budget runs out,
    // permission or authority is lost, cancellation escapes, or registration succeeds.
    while (allowed()) {
        val delayMs = budget.takeDelay(generation) ?: break
        sleep(delayMs)
        if (!allowed()) break
        val approved = authority()
        // Recheck after the authority call, which may have suspended.
        if (!allowed() || !approved) break
        try {
            refreshAndAwait()
        } catch (_: TimeoutCancellationException) {
            timedOut()
        } catch (error: CancellationException) {
            abandoned()
            throw error
        } catch (_: Exception) {
            failed()
        }
        if (registered()) break
    }
}

internal suspend fun <T> guardedAvailabilityEffect(
    validate: suspend () -> Unit,
    effect: suspend () -> T,
    dispose: suspend (T) -> Unit,
): T {
    // If this first check throws, the effect never runs and nothing needs disposing.
    validate()
    val result = effect()
    // If the state is no longer valid after the effect, release its result.
    try {
        validate()
        return result
    } catch (error: Throwable) {
        dispose(result)
        throw error
    }
}

internal fun cancelAvailabilityRecoveryJob(
    current: () -> Job?,
    clear: () -> Unit,
) {
    val job = current()
    // The job is captured before the slot is cleared, so it can still be cancelled while anything
    // reading the slot during cancellation already sees it empty.
    clear()
    job?.cancel()
}
