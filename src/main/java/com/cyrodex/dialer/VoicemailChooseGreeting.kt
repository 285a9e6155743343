package com.cyrodex.dialer

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner

import com.cyrodex.dialer.voicemail.VoicemailDraftStore

import java.util.concurrent.CancellationException

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

internal suspend fun chooseGreeting(
    context: Context,
    draftStore: VoicemailDraftStore,
    uri: Uri,
    lifecycleOwner: LifecycleOwner?,
    choosing: MutableState<Boolean>,
    mediaPlayer: MutableState<MediaPlayer?>,
    columnScope: ColumnScope,
    candidate: MutableState<VoicemailDraftStore.Candidate?>,
    callActive: State<Boolean>,
    decisionScopeState: MutableState<String?>,
    statusState: MutableState<String?>
) {
    // Marks the chooser busy and stops playback before any draft work starts.
    choosing.value = true
    stop(mediaPlayer, columnScope)
    var prepared: VoicemailDraftStore.Candidate? = null
    var failure: Throwable? = null
    try {
        val selected = greetingScope(context) ?: error("Account required")
        val next = draftStore.prepare(uri, selected)
        // Held here until adopted, so a failure or cancellation below leaves it to the discard
        // after the try.
        prepared = next
        assertAccount(context, selected)
        // The old candidate is dropped only after the new draft is prepared, with the account
        // checked on both sides; the state lets go of it first, so nothing uses the deleted copy.
        candidate.value?.let { candidate.value = null; draftStore.discard(it) }
        assertAccount(context, selected)
        val resumed = lifecycleOwner?.lifecycle?.currentState?.isAtLeast(Lifecycle.State.RESUMED) ?: false
        if (callActive.value || !resumed) error("Check failed.")
        candidate.value = next
        // Cleared once adopted so the cleanup below keeps the new candidate.
        prepared = null
        decisionScopeState.value = selected
        statusState.value = null
    } catch (error: CancellationException) {
        // Kept to rethrow after cleanup; this catch must stay before the Exception one, which
        // would otherwise swallow it.
        failure = error
    } catch (e: Exception) {
        try {
            statusState.value = "Choose an MP3, 1–120 seconds, under 10 MB"
        } catch (error: Throwable) {
            failure = error
        }
    } catch (error: Throwable) {
        failure = error
    }
    // A prepared draft that was not adopted is cleaned up even when cancelled
    withContext(NonCancellable) {
        prepared?.let { draftStore.discard(it) }
    }
    choosing.value = false
    failure?.let { throw it }
}
