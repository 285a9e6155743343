/*
 * Tears down the voicemail screen's state when a Compose disposable effect ends. It detaches the
 * lifecycle observer and calls stop with the player state. It then discards any draft candidate
 * still held, running the deletion on a one-off IO coroutine scope rather than inside dispose.
 */
package com.cyrodex.dialer

import android.media.MediaPlayer

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

import com.cyrodex.dialer.voicemail.VoicemailDraftStore

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

internal class VoicemailDisposeEffect(
    private val lifecycleOwner: LifecycleOwner?,
    private val observer: LifecycleEventObserver,
    private val mediaPlayer: MutableState<MediaPlayer?>,
    private val columnScope: ColumnScope,
    private val candidate: State<VoicemailDraftStore.Candidate?>,
    private val draftStore: VoicemailDraftStore
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner?.lifecycle?.removeObserver(observer)
        stop(mediaPlayer, columnScope)
        // With no candidate held there is nothing to delete, so no scope is created.
        val value = candidate.value ?: return
        val cleanup = CoroutineScope(Dispatchers.IO)
        cleanup.launch {
            try {
                draftStore.discard(value)
            } finally {
                // Cancelling once the discard returns or throws keeps the scope from outliving its
                // single job.
                cleanup.cancel()
            }
        }
    }
}
