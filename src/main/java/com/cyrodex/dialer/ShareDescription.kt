/*
 * Semantics block for the share control that adds an accessibility description only when the
 * recording is marked unavailable.
 */
package com.cyrodex.dialer

import androidx.compose.runtime.MutableState
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription

internal class ShareDescription(private val available: MutableState<Boolean>) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        // Because it compares with false, an available state sets no content description here.
        if (OrderedPhoneActivity.getAvailable(available) == false) {
            semantics.contentDescription = "Share unavailable · Recording file unavailable"
        }
    }
}
