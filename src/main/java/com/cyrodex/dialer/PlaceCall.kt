/*
 * Handles a call request. It shows the keypad with the requested text, refuses * and #, and
 * normalizes the number with region "IT". It then dials if an account is saved and the microphone
 * is allowed, or asks for microphone permission otherwise. Every outcome other than dialing leaves
 * a status message, and placingCall is cleared on every exit, with cancellation rethrown.
 */
package com.cyrodex.dialer

import androidx.compose.runtime.MutableState
import com.cyrodex.dialer.data.PhoneNumbers
import kotlinx.coroutines.CancellationException

internal suspend fun placeCall(
    fromHistory: Boolean,
    requested: String,
    activity: OrderedPhoneActivity,
    selectedContactId: MutableState<String?>,
    navigationDestination: MutableState<String>,
    number: MutableState<String>,
    status: MutableState<String?>,
    saved: MutableState<Boolean>,
    placingCall: MutableState<Boolean>,
) {
    try {
        if (fromHistory) selectedContactId.value = null
        navigationDestination.value = "Keypad"
        number.value = requested
        // Text containing * or # is refused before normalizing, but the keypad still shows it.
        if (requested.any { character -> character == '*' || character == '#' }) {
            status.value = "Use * and # during a call"
            return@placeCall
        }
        val normalized = try {
            PhoneNumbers.normalize(requested, "IT")
        } catch (_: Exception) {
            status.value =
                "Enter a complete phone number. Italian numbers can start with 0; use + and the country code for other countries."
            return@placeCall
        }
        number.value = normalized
        activity.media.stop()
        if (!saved.value) {
            status.value = "Add your account in Settings"; return@placeCall
        }
        if (activity.micAllowed) {
            (activity.service ?: error("Phone service unavailable")).dial(normalized)
        } else {
            // Nothing is dialed here, so after granting permission the user must tap Call again.
            activity.microphone.launch(android.Manifest.permission.RECORD_AUDIO)
            status.value = "Allow the microphone, then tap Call"
        }
    } catch (cause: CancellationException) {
        throw cause
    } catch (_: Exception) {
        status.value = "Unable to call · Check your account and number"
    } finally {
        placingCall.value = false
    }
}
