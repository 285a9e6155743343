/*
 * Tries to register the approved account and writes a JSON receipt of the outcome under
 * noBackupFilesDir, recording the registration result as registered, timeout or failed.
 */
package com.cyrodex.dialer.telephony

import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun CallService.activateOwnerRequest(nonce: String) {
    val receipt = JSONObject()
        .put("nonce", nonce)
        .put("ownerAcceptedReplacementRisk", true)
        .put("windowsConfigurationChanged", false)
        .put("callsAttempted", false)
    try {
        prepareApprovedAccount(false, true)
        receipt.put("registration", "registered")
    } catch (timeout: TimeoutCancellationException) {
        runCatching { disconnectAccount(false) }
        receipt.put("registration", "timeout")
    } catch (exception: CancellationException) {
        throw exception
    } catch (exception: Exception) {
        runCatching { disconnectAccount(false) }
        receipt.put("registration", "failed").put("errorType", exception.javaClass.simpleName)
    }
    withContext(Dispatchers.IO) {
        File(noBackupFilesDir, "owner-actions/activation-receipt.json").writeText(receipt.toString())
    }
}
