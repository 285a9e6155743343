package com.cyrodex.dialer

import androidx.compose.runtime.MutableState
import com.cyrodex.dialer.security.UsbProvisioning
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun checkSavedAccount(
    activity: PhoneActivity,
    account: MutableState<Boolean?>,
    message: MutableState<String?>,
    checking: MutableState<Boolean>,
) {
    try {
        // On failure, account keeps its previous value and only message is set.
        account.value = withContext(Dispatchers.IO) {
            UsbProvisioning(activity).hasAccount()
        }
    } catch (error: Exception) {
        message.value = "Unable to read saved SIP account"
    } finally {
        // Runs on success or failure, so the checking flag is cleared either way.
        checking.value = false
    }
}
