/*
 * Resumes an owner activation request left in no-backup storage. If the service is not registered,
 * it first tries to prepare the account and ignores any failure except cancellation. On the IO
 * dispatcher it reads the request JSON, hashes the stored credentials, and checks everything with
 * OwnerActivationPolicy. It deletes the file in every outcome it reaches. Only a valid request
 * whose file was actually removed leads to activateOwnerRequest with its nonce.
 */
package com.cyrodex.dialer

import androidx.compose.runtime.MutableState
import com.cyrodex.dialer.core.OwnerActivationPolicy
import com.cyrodex.dialer.telephony.activateOwnerRequest
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun OrderedPhoneActivity.resumeOwnerActivation(status: MutableState<String?>) {
    val phone = service ?: return
    if (phone.state.value.registration != "registered") {
        try { phone.prepareApprovedAccount(false, true) }
        catch (failure: CancellationException) { throw failure }
        catch (_: Exception) {
            // Still look for a pending request even if account preparation failed.
        }
    }
    val directory = File(noBackupFilesDir, "owner-actions")
    val request = withContext(Dispatchers.IO) {
        val file = File(directory, "activate-sip.json")
        if (!file.exists()) return@withContext null
        try {
            val value = JSONObject(file.readText())
            val credentials = File(noBackupFilesDir, "device-secrets/sip-credentials")
            val secretHash = MessageDigest.getInstance("SHA-256")
                .digest(credentials.readBytes()).joinToString("") { "%02x".format(it) }
            val valid = OwnerActivationPolicy.valid(
                value.getString("schemaVersion"),
                value.getString("accountCiphertextSHA256"),
                secretHash,
                value.getBoolean("ownerAcceptedReplacementRisk"),
                value.getString("nonce"),
                value.getLong("expiresAt"),
                System.currentTimeMillis(),
            )
            if (!valid) {
                file.delete()
                null
            } else if (file.delete()) {
                value
            } else {
                null
            }
        } catch (failure: CancellationException) {
            throw failure
        } catch (_: Exception) {
            // Malformed JSON, a missing key or an unreadable credentials file all discard the
            // request.
            file.delete()
            null
        }
    }
    if (request == null) return
    // Activation failures other than cancellation only set the status message.
    try { phone.activateOwnerRequest(request.getString("nonce")) }
    catch (failure: CancellationException) { throw failure }
    catch (_: Exception) { status.value = "Unable to connect · Open Account" }
}
