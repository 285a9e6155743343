/*
 * Checks off the main thread whether a SIP account is stored and passes the answer to onAccount.
 * If the check throws, a fixed message goes to onMessage instead.
 */
package com.cyrodex.dialer

import com.cyrodex.dialer.security.UsbProvisioning
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun checkSavedAccount(
    activity: PhoneActivity,
    onAccount: (Boolean) -> Unit,
    onMessage: (String) -> Unit,
) {
    try {
        onAccount(withContext(Dispatchers.IO) {
            UsbProvisioning(activity).hasAccount()
        })
    } catch (error: Exception) {
        onMessage("Unable to read saved SIP account")
    }
}
