/*
 * Runs the account form's save action. It does nothing while busy, waiting or starting, shows the
 * first failed field check, and needs a connected service with no active call. It then disconnects
 * the account, sets busy and writes the credentials through saveAccountOnIo. On success it clears
 * the typed password and refreshes savedFields, and every outcome is reported through status.
 */
package com.cyrodex.dialer

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

/* Validates the account form, disconnects the current account and saves the credentials within a timeout. */
suspend fun accountSaveRoutine(
    activity: AccountActivity,
    busy: MutableState<Boolean>,
    waiting: MutableState<Boolean>,
    starting: MutableState<Boolean>,
    server: MutableState<String>,
    port: MutableState<String>,
    provider: MutableState<String>,
    username: MutableState<String>,
    transport: MutableState<String>,
    password: MutableState<String>,
    saved: MutableState<Boolean>,
    status: MutableState<String>,
    authUsername: MutableState<String>,
    savedFields: MutableState<List<String>>,
) {
    if (busy.value || waiting.value || starting.value) return
    val host = server.value.trim()
    val portNumber = port.value.toIntOrNull()
    // Checks run in order and the first match wins; for example port "70000" with a valid
    // provider, host and username gives the port message.
    val failure = when {
        provider.value.isBlank() -> "Enter a provider name"
        !Regex("[A-Za-z0-9.-]+").matches(host) -> "Enter a domain without a URL or port"
        username.value.isBlank() -> "Enter your username"; portNumber == null || portNumber !in 1..65535 -> "Enter a port from 1 to 65535"
        host.equals("sip.messagenet.it", true) && (portNumber != 5060 || transport.value != "TCP") -> "MessageNet requires TCP port 5060 on this phone"
        // An empty password passes once saved is true, because the stored password is then reused.
        password.value.isEmpty() && !saved.value -> "Enter your password"
        else -> null
    }
    if (failure != null) return run { status.value = failure }
    val phone = activity.service ?: return run { status.value = "Connecting \u00b7 Try again" }
    if (phone.state.value.phase in setOf("incoming", "connecting", "connected", "held")) return run { status.value = "End the call before changing the account" }
    try { phone.disconnectAccount() } catch (_: Exception) { return run { status.value = "Could not disconnect \u00b7 Try again" } }
    busy.value = true
    status.value = "Saving…"
    try {
        withTimeout(15_000) { saveAccountOnIo(activity, host, portNumber, password, provider, username, authUsername, transport) }
        password.value = ""; saved.value = true; savedFields.value = AccountActivity.accountFields(provider, server, username, authUsername, port, transport)
        status.value = "Account saved"
    } catch (_: TimeoutCancellationException) {
        status.value = "Could not save \u00b7 Try again"
    } catch (error: CancellationException) {
        // Other cancellation is rethrown so the calling coroutine still cancels; the timeout, a
        // subclass, was already caught above.
        throw error
    } catch (_: Exception) {
        status.value = "Could not save \u00b7 Try again"
    } finally {
        // Runs on every path after busy was set, including rethrown cancellation, so the form
        // never stays locked.
        busy.value = false
    }
}
