/*
 * Wraps one currentMessage call as a suspend no-argument function, capturing every argument at
 * construction so the check can be passed around and run later. It takes the same arguments
 * VoicemailCallAction forwards, but adds no error handling and no onPrepareCall step, so any
 * exception from currentMessage reaches whoever invokes it.
 */
package com.cyrodex.dialer

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.lifecycle.LifecycleOwner
import com.cyrodex.dialer.core.MailboxBinding
import com.cyrodex.dialer.core.SharedMailboxAdapter
import com.cyrodex.dialer.core.VoicemailMessage
import com.cyrodex.dialer.core.VoicemailSnapshot

internal class VoicemailMessageLookup(
    private val binding: MailboxBinding,
    private val adapter: SharedMailboxAdapter,
    private val verified: VoicemailSnapshot,
    private val owner: LifecycleOwner,
    private val accountScope: MutableState<String?>,
    private val context: Context,
    private val bindingNow: State<MailboxBinding?>,
    private val adapterNow: State<SharedMailboxAdapter?>,
    private val snapshotNow: State<VoicemailSnapshot?>,
    private val snapshotAccount: MutableState<String?>,
    private val stale: MutableState<Boolean>,
    private val activeNow: State<Boolean>,
    private val message: VoicemailMessage
) : suspend () -> Unit {
    /**
     * The State holders are passed rather than their values, so what currentMessage reads from
     * them can differ between invocations.
     */
    override suspend fun invoke() {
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
    }
}
