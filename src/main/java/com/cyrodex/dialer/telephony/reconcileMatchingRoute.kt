package com.cyrodex.dialer.telephony

import androidx.core.telecom.CallEndpointCompat

/** Reconciles the audio route when the observed endpoint is still the platform route of the active call. */
internal suspend fun CallService.reconcileMatchingRoute(callId: String, observed: CallEndpointCompat) {
    // Ignores a stale call id and any phase other than connecting, connected or held.
    if (engine?.state?.value?.callId != callId) return
    if (engine?.state?.value?.phase !in setOf("connecting", "connected", "held")) return
    // Without a directed platform route there is nothing to match against.
    val directedIdentifier = platformRoute?.identifier ?: return
    if (directedIdentifier == observed.identifier) reconcileAudioRoute()
}
