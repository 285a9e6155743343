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
    navigationDestinationDelegate: MutableState<String>,
    sectionDelegate: MutableState<String?>,
    searchDelegate: MutableState<String>,
    statusDelegate: MutableState<String?>,
    audioSelectorDelegate: MutableState<Boolean>,
    bluetoothSelectorDelegate: MutableState<Boolean>,
    editingContactDelegate: MutableState<ContactRow?>,
    detailPhoneDelegate: MutableState<String?>,
    detailContactDelegate: MutableState<ContactRow?>,
    recordingSetupDialogDelegate: MutableState<Boolean>,
    recordingSetupAcknowledgedDelegate: MutableState<Boolean>,
) {
    // Runs only in the "incoming" phase; in any other phase all screen state is left unchanged.
    if (call.phase == "incoming") {
        // The keyboard is hidden and focus cleared before navigating, so no field keeps input
        // focus on the Keypad screen.
        incomingKeyboard?.hide()
        incomingFocus.clearFocus()
        setNavigationDestination(navigationDestinationDelegate, "Keypad")
        setSection(sectionDelegate, null)
        setSearch(searchDelegate, "")
        setStatus(statusDelegate, null)
        setAudioSelector(audioSelectorDelegate, false)
        setBluetoothSelector(bluetoothSelectorDelegate, false)
        setEditingContact(editingContactDelegate, null)
        setDetailPhone(detailPhoneDelegate, null)
        setDetailContact(detailContactDelegate, null)
        // Both recording-setup flags are reset, so an earlier acknowledgement does not carry over.
        setRecordingSetupDialog(recordingSetupDialogDelegate, false)
        setRecordingSetupAcknowledged(recordingSetupAcknowledgedDelegate, false)
    }
}
