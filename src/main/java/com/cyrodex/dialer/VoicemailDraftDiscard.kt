/*
 * Discards whatever draft candidate the shared Ref currently holds.
 */
package com.cyrodex.dialer

import com.cyrodex.dialer.voicemail.VoicemailDraftStore
import kotlin.jvm.internal.Ref

private class VoicemailDraftDiscard(
    private val prepared: Ref.ObjectRef<VoicemailDraftStore.Candidate?>,
    private val store: VoicemailDraftStore
) {
    /**
     * Returns null, skipping the store, when no candidate is set.
     */
    suspend fun discard(): Unit? =
        prepared.element?.let { candidate -> store.discard(candidate) }
}
