/*
 * Builds one UpdateController over an AndroidUpdateBackend and forwards the state flow and every
 * action to it, holding no other state. The caller's isCallActive callback goes to both the
 * backend and the controller. The backend also receives the token, identity and archive-verifier
 * callbacks.
 */
package com.cyrodex.dialer.updates

import android.content.Context
import com.cyrodex.dialer.core.UpdateConfiguration
import com.cyrodex.dialer.core.UpdateController
import com.cyrodex.dialer.core.UpdateIdentity
import com.cyrodex.dialer.core.UpdateRelease
import com.cyrodex.dialer.core.UpdateState
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow

class UpdateClient(
    context: Context,
    scope: CoroutineScope,
    config: UpdateConfiguration? = null,
    tokenProvider: suspend () -> String? = { null },
    identityProvider: suspend () -> UpdateIdentity,
    archiveVerifier: suspend (File, UpdateRelease, UpdateIdentity) -> Unit,
    isCallActive: () -> Boolean,
) {
    // The backend gets the application context, not the passed one, so an Activity given as
    // context is not kept by the backend.
    val controller = UpdateController(
        scope,
        AndroidUpdateBackend(
            context.applicationContext,
            tokenProvider,
            identityProvider,
            archiveVerifier,
            isCallActive,
        ),
        config,
        isCallActive,
    )

    val state: StateFlow<UpdateState> get() = controller.state

    fun check() = controller.check()

    fun download() = controller.download()

    fun cancel() = controller.cancel()

    fun retry() = controller.retry()

    fun close() = controller.close()
}
