package com.cyrodex.dialer

import androidx.compose.runtime.MutableState
import com.cyrodex.dialer.core.UpdateReady
import com.cyrodex.dialer.updates.UpdateInstaller
import java.util.concurrent.CancellationException

/** Opens the installer for a ready update and stores the resulting status. */
class UpdateInstallTask(private val installer: UpdateInstaller, private val activity: OrderedPhoneActivity, private val ready: UpdateReady, private val statusState: MutableState<String?>, private val pendingState: MutableState<Boolean>) {

    /** Runs the install flow; the pending flag is always cleared afterwards. */
    suspend fun run() {
        try {
            val result = installer.install(
                activity = activity,
                ready = ready,
                // Treated as an active call when the call service is not bound.
                isCallActive = { activity.service?.updateCallActive() ?: true })
            statusState.value = result
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            statusState.value = "Could not open the update. Try again."
        } finally {
            // Runs on success, failure and cancellation alike, so pending never stays true after
            // run ends.
            pendingState.value = false
        }
    }
}
