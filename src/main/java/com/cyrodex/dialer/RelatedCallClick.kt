/*
 * Click handler for a related call that opens its details. It resolves an editable contact for the
 * call's number from the current contact snapshot. It then stores that contact and the number in
 * the two detail states.
 */
package com.cyrodex.dialer

import android.view.View
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.cyrodex.dialer.data.CallRow
import com.cyrodex.dialer.data.ContactRow
import com.cyrodex.dialer.data.ContactSnapshot

internal class RelatedCallClick(
    private val related: CallRow?,
    private val touch: TouchFeedback,
    private val view: View,
    private val detailContact: MutableState<ContactRow?>,
    private val detailPhone: MutableState<String?>,
    private val sound: MutableState<Boolean>,
    private val vibration: MutableState<Boolean>,
    private val contactSnapshot: State<ContactSnapshot>,
) : () -> Unit {
    override fun invoke() {
        // A null related call makes the click a no-op, so no feedback fires either.
        val row = related ?: return
        OrderedPhoneActivity.triggerFeedback(touch, view, sound, vibration)
        // Both detail states get the same e164 value; the contact is looked up on the snapshot as
        // it is at click time.
        OrderedPhoneActivity.setDetailContact(detailContact, OrderedPhoneActivity.editableContactFor(contactSnapshot, row.e164))
        OrderedPhoneActivity.setDetailPhone(detailPhone, row.e164)
    }
}
