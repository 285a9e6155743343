/*
 * Loads the stored account credentials off the main thread and copies them into Compose state
 * holders, ending with a status message. The first overload reads the secret bytes on the IO
 * dispatcher, parses them as JSON and fills each field before setting status. The second overload,
 * on OrderedPhoneActivity, first stores a default account and then flags whether one is saved.
 */
package com.cyrodex.dialer

import androidx.compose.runtime.MutableState
import com.cyrodex.dialer.security.SecretStore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.json.JSONObject

internal suspend fun loadSavedAccount(
    activity: AccountActivity,
    saved: MutableState<Boolean>,
    provider: MutableState<String>,
    server: MutableState<String>,
    username: MutableState<String>,
    authUsername: MutableState<String>,
    port: MutableState<String>,
    transport: MutableState<String>,
    savedFields: MutableState<List<String>>,
    status: MutableState<String>,
) {
    // The timeout is caught before the general cancellation case because
    // TimeoutCancellationException is a CancellationException. Other cancellations are rethrown so
    // the coroutine still stops. Any other failure, including a JSONException from a missing
    // required key, yields the generic unavailable status.
    val result = try {
        // If reading and parsing take longer than 15 seconds, this gives up and reports a load
        // failure.
        val account = withTimeout(15_000) {
            withContext(Dispatchers.IO) {
                val bytes = SecretStore(activity).get("sip-credentials")
                // Wipe the decrypted credentials once parsed
                if (bytes == null) null else try {
                    JSONObject(String(bytes, Charsets.UTF_8))
                } finally {
                    bytes.fill(0)
                }
            }
        }
        if (account != null) {
            saved.value = true
            provider.value = account.optString("provider", "MessageNet")
            // Only the host part is kept here; any ":port" suffix is handled separately below.
            server.value = account.getString("server").substringBefore(':')
            username.value = account.getString("username")
            authUsername.value = account.optString("authUsername")
            // An explicit "port" key wins. Otherwise, "host:5070" gives 5070, and a server with no
            // colon or a non-numeric suffix gives 5060.
            port.value =
                account.optInt(
                    "port",
                    account.getString("server").substringAfter(':', "5060").toIntOrNull() ?: 5060,
                ).toString()
            transport.value = account.getString("transport")
            savedFields.value = accountFields(provider, server, username, authUsername, port, transport)
            "Account saved"
        } else {
            "No account saved"
        }
    } catch (_: TimeoutCancellationException) {
        "Could not load account · Try again"
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (_: Exception) {
        "Account unavailable · Try again"
    }
    status.value = result
}

internal suspend fun OrderedPhoneActivity.loadSavedAccount(
    saved: MutableState<Boolean>,
    status: MutableState<String?>,
) {
    // The default account is written before the check runs, and an exception from that write is
    // not caught here.
    withContext(Dispatchers.IO) { saveDefaultSipAccount() }
    try {
        setSaved(saved, withContext(Dispatchers.IO) { hasSavedAccount() })
    } catch (e: Exception) {
        setStatus(status, "Saved account unavailable")
    }
}
