/*
 * Holds a DtmfSequence in Compose-observable state inside a ViewModel and resets it to a default
 * sequence when the ViewModel is cleared.
 */
package com.cyrodex.dialer

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import com.cyrodex.dialer.core.DtmfSequence

class DtmfSequenceState : ViewModel() {
    val sequence: MutableState<DtmfSequence> = mutableStateOf(DtmfSequence())
    override fun onCleared() {
        sequence.value = DtmfSequence()
    }
}
