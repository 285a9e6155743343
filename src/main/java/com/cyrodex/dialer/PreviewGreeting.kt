/*
 * Plays a greeting preview for the current account while the busy flag is held, using the
 * candidate's preview file or else the draft's, and reports any failure through the status text.
 * The account is read once and checked again at each step, and cancellation passes through
 * untouched.
 */
package com.cyrodex.dialer

import android.content.Context
import android.media.MediaPlayer
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.lifecycle.LifecycleOwner
import com.cyrodex.dialer.voicemail.VoicemailDraftStore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope

internal suspend fun previewGreeting(
    busy: MutableState<Boolean>,
    accountScope: MutableState<String?>,
    context: Context,
    candidate: MutableState<VoicemailDraftStore.Candidate?>,
    store: VoicemailDraftStore,
    draft: MutableState<VoicemailDraftStore.Draft?>,
    activeNow: State<Boolean>,
    player: MutableState<MediaPlayer?>,
    columnScope: ColumnScope,
    scope: CoroutineScope,
    owner: LifecycleOwner,
    status: MutableState<String?>,
) {
    // Reset in finally, so the flag clears on success, failure and cancellation alike.
    busy.value = true
    try {
        // A missing account throws here and ends as the error status.
        val current = accountScope.value ?: error("Account required")
        assertAccount(context, current)
        // Prefer the candidate's preview; fall back to the recorded draft.
        val file = candidate.value?.let { store.previewFile(it) }
            ?: store.previewFile(draft.value ?: error("Audio required"))
        assertAccount(context, current)
        // A call in progress fails here and shows the error status.
        check(!activeNow.value)
        preview(activeNow, player, columnScope, scope, owner, status, file) {
            // Checks against the account captured before the preview began.
            assertAccount(context, current)
        }
        status.value = null
    } catch (cause: CancellationException) {
        // Rethrown so coroutine cancellation propagates instead of becoming the error status.
        throw cause
    } catch (_: Exception) {
        status.value = "Unable to preview greeting"
    } finally {
        busy.value = false
    }
}
