/*
 * When a call is ringing in, returns the screen to a plain keypad: it hides the keyboard, drops
 * focus, and clears navigation, search, status, the audio and Bluetooth pickers, contact editing
 * and detail views, and recording-setup state.
 */
package com.cyrodex.dialer

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.cyrodex.dialer.data.ContactRow
import com.cyrodex.dialer.telephony.RuntimeCall

internal suspend fun OrderedPhoneActivity.incomingCallReset(
    call: RuntimeCall,
    incomingKeyboard: SoftwareKeyboardController?,
    incomingFocus: FocusManager,
    navigationDestination: MutableState<String>,
    section: MutableState<String?>,
    search: MutableState<String>,
    status: MutableState<String?>,
    audioSelector: MutableState<Boolean>,
    bluetoothSelector: MutableState<Boolean>,
    editingContact: MutableState<ContactRow?>,
    detailPhone: MutableState<String?>,
    detailContact: MutableState<ContactRow?>,
    recordingSetupDialog: MutableState<Boolean>,
    recordingSetupAcknowledged: MutableState<Boolean>,
) {
    // Calls in any other phase leave all of this state untouched.
    if (call.phase == "incoming") {
        // Without a keyboard controller nothing is hidden, but the remaining resets still run.
        incomingKeyboard?.hide()
        incomingFocus.clearFocus()
        setNavigationDestination(navigationDestination, "Keypad")
        setSection(section, null)
        setSearch(search, "")
        setStatus(status, null)
        setAudioSelector(audioSelector, false)
        setBluetoothSelector(bluetoothSelector, false)
        setEditingContact(editingContact, null)
        setDetailPhone(detailPhone, null)
        setDetailContact(detailContact, null)
        setRecordingSetupDialog(recordingSetupDialog, false)
        // The acknowledgement is cleared as well, so recording setup must be confirmed again after
        // an incoming call.
        setRecordingSetupAcknowledged(recordingSetupAcknowledged, false)
    }
}
