/*
 * Implements a no-argument click handler that runs feedback and stop synchronously, then launches
 * a coroutine in the supplied scope. Inside it, currentMessage must complete without throwing
 * before SharedVoicemail.callable is consulted. A non-null result goes to onPrepareCall, and any
 * ordinary exception becomes a status message instead.
 */
package com.cyrodex.dialer

import android.content.Context
import android.media.MediaPlayer
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.lifecycle.LifecycleOwner
import com.cyrodex.dialer.core.MailboxBinding
import com.cyrodex.dialer.core.SharedMailboxAdapter
import com.cyrodex.dialer.core.SharedVoicemail
import com.cyrodex.dialer.core.VoicemailMessage
import com.cyrodex.dialer.core.VoicemailSnapshot
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Most constructor values are forwarded untouched to currentMessage; the others drive feedback,
 * the stop call, launching, onPrepareCall and the status text.
 */
internal class VoicemailCallAction(
    private val feedback: () -> Unit,
    private val scope: CoroutineScope,
    private val player: MutableState<MediaPlayer?>,
    private val columnScope: ColumnScope,
    private val message: VoicemailMessage,
    private val onPrepareCall: (String) -> Unit,
    private val binding: MailboxBinding,
    private val adapter: SharedMailboxAdapter,
    private val verified: VoicemailSnapshot,
    private val owner: LifecycleOwner,
    private val status: MutableState<String?>,
    private val accountScope: MutableState<String?>,
    private val context: Context,
    private val bindingNow: State<MailboxBinding?>,
    private val adapterNow: State<SharedMailboxAdapter?>,
    private val snapshotNow: State<VoicemailSnapshot?>,
    private val snapshotAccount: MutableState<String?>,
    private val stale: MutableState<Boolean>,
    private val activeNow: State<Boolean>
) : () -> Unit {
    override fun invoke() {
        feedback()
        // Runs before launch, so the stop call happens even if the coroutine later fails.
        stop(player, columnScope)
        scope.launch {
            try {
                // Re-checks the message against the live mailbox state before dialing
                currentMessage(
                    binding = binding,
                    adapter = adapter,
                    verified = verified,
                    owner = owner,
                    accountScope = accountScope,
                    context = context,
                    bindingNow = bindingNow,
                    adapterNow = adapterNow,
                    snapshotNow = snapshotNow,
                    snapshotAccount = snapshotAccount,
                    stale = stale,
                    activeNow = activeNow,
                    message = message
                )
                // Uses the constructor's message, since currentMessage's result is ignored; a null
                // from callable means onPrepareCall is not called and no status is set.
                SharedVoicemail.callable(message)?.let(onPrepareCall)
            } catch (cancellation: CancellationException) {
                // Rethrown so cancelling scope ends the coroutine instead of showing the
                // unavailable status.
                throw cancellation
            } catch (_: Exception) {
                // Only Exception is caught, so Errors still propagate out of the coroutine.
                status.value = "Message unavailable"
            }
        }
    }
}
