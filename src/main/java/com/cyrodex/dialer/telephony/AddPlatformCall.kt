/*
 * Registers an audio call with the platform and binds it to the service. Inside the call scope it
 * stores the control, marks the lifecycle ready, goes foreground, starts route, endpoint and mute
 * collectors, then completes ready. Cancellation cancels ready. Any other failure fails ready,
 * hangs up if native ownership holds, then restores availability or drops the notification.
 */
package com.cyrodex.dialer.telephony

import android.annotation.SuppressLint
import android.net.Uri
import androidx.core.telecom.CallAttributesCompat
import androidx.core.telecom.CallsManager
import com.cyrodex.dialer.core.CallLifecycle
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.launch

/** Registers the platform call and completes [ready] once the call control scope is set up.
 * Cancellation cancels [ready] instead of failing it.
 */
@SuppressLint("MissingPermission")
internal suspend fun CallsManager.addPlatformCall(
    label: String, number: String, incoming: Boolean,
    ready: CompletableDeferred<Unit>,
    service: CallService,
    lifecycle: CallLifecycle,
) {
    try {
        val attrs = CallAttributesCompat(
            label,
            Uri.parse("tel:$number"),
            if (incoming) CallAttributesCompat.DIRECTION_INCOMING
            else CallAttributesCompat.DIRECTION_OUTGOING,
            callType = CallAttributesCompat.CALL_TYPE_AUDIO_CALL,
            callCapabilities = CallAttributesCompat.SUPPORTS_SET_INACTIVE,
        )

        addCall(
            attrs,
            onAnswer = service.platformAnswerBlock(lifecycle),
            onDisconnect = service.platformDisconnectBlock(lifecycle),
            onSetActive = service.platformActiveBlock(lifecycle),
            onSetInactive = service.platformInactiveBlock(lifecycle),
        ) {
            // The scope may open after the service has moved to another lifecycle, or, for an
            // incoming call, after ownership was lost. Throwing sends this stale call to the
            // generic catch below instead of binding it.
            if (service.lifecycle != lifecycle || incoming && !service.addPlatformCallOwnsNative(lifecycle)) {
                throw IllegalStateException("Call changed while preparing incoming display")
            }
            // The control is stored before the lifecycle is marked ready and before ready
            // completes, so code awaiting ready finds it set.
            service.control = this
            service.lifecycle.platformReady()
            service.foreground(incoming)
            // Launched inside the call scope, so these collectors end with that scope.
            launch { collectAvailableRoutes(this@addCall, service, lifecycle, this@addCall) }
            launch { collectCurrentEndpoint(this@addCall, service, lifecycle, this@addCall) }
            launch { isMuted.collect(MuteCollector(service, lifecycle)) }
            ready.complete(Unit)
        }
    } catch (error: CancellationException) {
        // Awaiters of ready see cancellation rather than an error, and rethrowing keeps the
        // cancellation moving up.
        ready.cancel()
        throw error
    } catch (_: Exception) {
        ready.completeExceptionally(IllegalStateException("Android call integration unavailable"))
        // Hang-up errors are swallowed so the availability cleanup below still runs.
        if (service.addPlatformCallOwnsNative(lifecycle)) {
            service.mutable.value = service.mutable.value.copy(error = "Android call integration unavailable")
            try {
                service.hangUp()
            } catch (_: Exception) {
            }
        }
        // This runs only if the lifecycle is unchanged and no call is in progress. The
        // receive-calls setting then chooses between restoring availability and removing the
        // notification.
        if (service.lifecycle == lifecycle && !service.callInProgress()) {
            if (service.receiveCallsMutable.value) service.restoreAvailability()
            else service.removeForegroundNotification()
        }
    }
}
