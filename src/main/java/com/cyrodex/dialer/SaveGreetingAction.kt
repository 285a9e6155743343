/*
 * Saves the chosen greeting candidate as the account's draft, as one suspend step that the caller
 * runs in a coroutine. busyState marks the work in progress. accountScopeState and candidateState
 * supply the inputs, while draftState, candidateState and statusState receive the results.
 */
package com.cyrodex.dialer

import android.content.Context
import android.media.MediaPlayer
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.MutableState
import com.cyrodex.dialer.voicemail.VoicemailDraftStore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope

internal class SaveGreetingAction(
    private val store: VoicemailDraftStore,
    private val busyState: MutableState<Boolean>,
    private val playerState: MutableState<MediaPlayer?>,
    private val columnScope: ColumnScope,
    private val accountScopeState: MutableState<String?>,
    private val context: Context,
    private val candidateState: MutableState<VoicemailDraftStore.Candidate?>,
    private val draftState: MutableState<VoicemailDraftStore.Draft?>,
    private val statusState: MutableState<String?>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        busyState.value = true
        stopPlayer(playerState, columnScope)
        try {
            // A null account or candidate makes error throw IllegalStateException, which the
            // generic catch turns into the failure status.
            val account = accountScopeState.value ?: error("Account required")
            assertAccount(context, account)
            val current = candidateState.value ?: error("Choose greeting")
            val saved = store.save(current, account)
            assertAccount(context, account)
            store.discard(current)
            // The account is checked again after discard, so draftState changes only if all three
            // checks pass; a late failure leaves the candidate still set.
            assertAccount(context, account)
            draftState.value = saved
            candidateState.value = null
            statusState.value = "Greeting saved on this phone"
        } catch (cause: CancellationException) {
            // Rethrown so that cancellation is not reported as a save failure; this catch must
            // come before the Exception catch.
            throw cause
        } catch (cause: Exception) {
            statusState.value = "Unable to save greeting"
        } finally {
            // Runs on success, failure and cancellation alike, so busyState never stays true after
            // this call.
            busyState.value = false
        }
    }
}
