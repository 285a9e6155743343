/*
 * Decides whether to show the POST_NOTIFICATIONS runtime prompt, and shows it at most once, since
 * a stored flag blocks every later attempt. Cheap checks on the passed-in state run first, then
 * the stored SIP authorization and preference flags, then the live service state just before
 * launching. Launching sets both the stored flag and the pending state, and the pending state also
 * blocks further attempts while it stays true.
 */
package com.cyrodex.dialer

import android.Manifest
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import com.cyrodex.dialer.telephony.RuntimeCall

internal fun OrderedPhoneActivity.maybeRequestNotificationPermission(active: Boolean, call: RuntimeCall, preferences: SharedPreferences, notificationPermission: ManagedActivityResultLauncher<String, Boolean>, saved: MutableState<Boolean>, notificationRequestPending: MutableState<Boolean>) {
        // The captured service is compared with `!==` later, so the prompt is skipped if the
        // service instance was replaced in the meantime.
        val phone = service ?: return
        if (!phoneVisible || !saved.value || active || call.registration != "registered" ||
            notificationsAllowed || Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            notificationRequestPending.value
        ) return
        // Only ask once the replacement risk has been accepted for the SIP authorization.
        val replacementRiskAccepted = getSharedPreferences("sip-authorization", Context.MODE_PRIVATE)
            .getBoolean("replacementRiskAccepted", false)
        if (!replacementRiskAccepted) return
        if (preferences.getBoolean("receiveCallsExplicitOptOut", false) ||
            preferences.getBoolean("notificationPermissionRequested", false)
        ) return
        // This re-checks live conditions: the activity is at least STARTED, the service and
        // registration are unchanged, and no call is incoming, connecting, connected or held.
        if (!phoneVisible || !lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED) ||
            service !== phone || phone.state.value.registration != "registered" ||
            phone.state.value.phase in setOf(
                "incoming",
                "connecting",
                "connected",
                "held",
            ) || preferences.getBoolean("receiveCallsExplicitOptOut", false) ||
            hasNotificationAccess()
        ) return
        // The flag is written before launching, so a later call returns early even if no
        // permission result ever comes back.
        preferences.edit().putBoolean("notificationPermissionRequested", true).apply()
        notificationRequestPending.value = true
        notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
}
