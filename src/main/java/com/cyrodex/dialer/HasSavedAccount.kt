/*
 * Asks a fresh UsbProvisioning for this activity whether an account exists.
 */
package com.cyrodex.dialer

import com.cyrodex.dialer.security.UsbProvisioning

internal suspend fun OrderedPhoneActivity.hasSavedAccount(): Boolean {
    return UsbProvisioning(this).hasAccount()
}
