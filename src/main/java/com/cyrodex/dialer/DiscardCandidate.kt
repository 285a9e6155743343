/*
 * Discards the candidate from the store, then cancels the cleanup scope even if the discard
 * throws.
 */
package com.cyrodex.dialer

import com.cyrodex.dialer.voicemail.VoicemailDraftStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel

internal suspend fun discardCandidate(
    store: VoicemailDraftStore,
    candidate: VoicemailDraftStore.Candidate,
    cleanup: CoroutineScope,
) {
    try {
        store.discard(candidate)
    } finally {
        cleanup.cancel()
    }
}
