package com.cyrodex.dialer

import android.content.Context
import android.media.MediaPlayer
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.lifecycle.LifecycleOwner
import com.cyrodex.dialer.core.MailboxBinding
import com.cyrodex.dialer.core.SharedMailboxAdapter
import com.cyrodex.dialer.core.VoicemailMessage
import com.cyrodex.dialer.core.VoicemailSnapshot
import java.io.File
import kotlinx.coroutines.CoroutineScope

/**
 * Click handler that stops playback and plays the message, with the captured message, files and
 * verified snapshot plus live State holders.
 */
internal class PlayMessageAction(
    private val feedback: () -> Unit,
    private val playerState: MutableState<MediaPlayer?>,
    private val columnScope: ColumnScope,
    private val coroutineScope: CoroutineScope,
    private val adapter: SharedMailboxAdapter,
    private val message: VoicemailMessage,
    private val messageFiles: List<File>,
    private val context: Context,
    private val busyState: MutableState<Boolean>,
    private val binding: MailboxBinding,
    private val verified: VoicemailSnapshot,
    private val owner: LifecycleOwner,
    private val accountScopeState: MutableState<String?>,
    private val bindingNow: State<MailboxBinding?>,
    private val adapterNow: State<SharedMailboxAdapter?>,
    private val snapshotNow: State<VoicemailSnapshot?>,
    private val snapshotAccount: MutableState<String?>,
    private val staleState: MutableState<Boolean>,
    private val activeNow: State<Boolean>,
    private val statusState: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        feedback()
        // Playback stops before the message is played; the same playerState is then handed to
        // playMessage.
        stopPlayer(playerState, columnScope)
        // reuseCachedAudio is true here but false in RetryMessageAction. Both handlers pass the
        // same arguments otherwise, so keep them aligned when editing either.
        playMessage(
            coroutineScope = coroutineScope,
            adapter = adapter,
            message = message,
            messageFiles = messageFiles,
            context = context,
            busyState = busyState,
            binding = binding,
            verified = verified,
            owner = owner,
            accountScopeState = accountScopeState,
            bindingNow = bindingNow,
            adapterNow = adapterNow,
            snapshotNow = snapshotNow,
            snapshotAccount = snapshotAccount,
            staleState = staleState,
            activeNow = activeNow,
            playerState = playerState,
            scope = columnScope,
            statusState = statusState,
            reuseCachedAudio = true
        )
    }
}
