/*
 * Polls every half second for a provisioned account until the waiting flag is cleared or ten
 * minutes pass, and bounds each poll to fifteen seconds. On success it marks the account saved,
 * loads the stored credentials, copies them into the Compose form states, blanks the password and
 * records savedFields. An unsuccessful poll only updates the status when it carries a message, and
 * polling goes on. A timeout or an error clears waiting, sets a retry status and runs receiver
 * cleanup on the IO dispatcher.
 */
package com.cyrodex.dialer

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

internal suspend fun importFlow(
    activity: AccountActivity,
    waiting: MutableState<Boolean>,
    saved: MutableState<Boolean>,
    status: MutableState<String>,
    provider: MutableState<String>,
    server: MutableState<String>,
    username: MutableState<String>,
    authUsername: MutableState<String>,
    port: MutableState<String>,
    transport: MutableState<String>,
    password: MutableState<String>,
    savedFields: MutableState<List<String>>
) {
    if (!AccountActivity.readWaiting(waiting)) return
    // Poll for a provisioned account for up to ten minutes.
    val deadline = System.currentTimeMillis() + 10 * 60_000L
    while (true) {
        // Checked on every pass. The success, per-poll timeout and failure branches all clear
        // waiting, so this check ends the loop after the 500 ms delay.
        if (!AccountActivity.readWaiting(waiting)) return
        // The deadline is checked only before each poll, so a poll that starts just before it can
        // run up to 15 s past it.
        if (System.currentTimeMillis() >= deadline) {
            withContext(Dispatchers.IO) { activity.receiver.cleanupActive() }
            AccountActivity
                .writeWaiting(waiting, value = false)
            AccountActivity
                .writeStatus(status, value = "Import timed out \u00b7 Try again")
            return
        }
        try {
            // If provisioningResult takes longer than 15 s, withTimeout throws
            // TimeoutCancellationException. The first catch handles it instead of letting it
            // cancel the caller.
            val result = withTimeout(15_000L) {
                    provisioningResult(activity)
                }
            // first is the flag from receiver.consumeIfPresent() and second is pcStatus(), as
            // built in provisioningStatus.
            if (result.first) {
                AccountActivity.writeSaved(saved, value = true)
                AccountActivity.writeStatus(status, value = "Account imported")
                AccountActivity
                    .writeWaiting(waiting, value = false)
                // The credentials are read on the IO dispatcher. A null result leaves every form
                // field unchanged even though the status already says imported.
                val account = withContext(Dispatchers.IO) {
                        importAccountLoader(activity)
                    }
                account?.let { data ->
                    AccountActivity
                        .writeProvider(
                            provider,
                            data.optString("provider", "MessageNet")
                        )
                    // getString throws if server, username or transport is missing. The generic
                    // catch then overwrites "Account imported" with a failure status. A server of
                    // "pbx:5070" becomes "pbx", and the port comes only from the port key.
                    AccountActivity
                        .writeServer(
                            server,
                            data.getString("server").substringBefore(':')
                        )
                    AccountActivity
                        .writeUsername(username, data.getString("username"))
                    AccountActivity
                        .writeAuthUsername(authUsername, data.optString("authUsername"))
                    AccountActivity
                        .writePort(
                            port,
                            data.optInt("port", 5060).toString()
                        )
                    AccountActivity
                        .writeTransport(
                            transport,
                            data.getString("transport")
                        )
                    // The password is never shown again after import.
                    AccountActivity
                        .writePassword(password, value = "")
                    // accountFields reads the states written just above, so it must stay after
                    // those writes.
                    AccountActivity
                        .writeSavedFields(
                            savedFields,
                            AccountActivity
                                .accountFields(
                                    provider,
                                    server,
                                    username,
                                    authUsername,
                                    port,
                                    transport
                                )
                        )
                }
            } else {
                // A null message leaves the previous status in place.
                result.second?.let { value ->
                    AccountActivity
                        .writeStatus(status, value)
                }
            }
        } catch (_: TimeoutCancellationException) {
            // NonCancellable lets the cleanup run to completion even if the surrounding coroutine
            // is cancelled at this point.
            withContext(NonCancellable + Dispatchers.IO) {
                activity.receiver.cleanupForTimeout()
            }
            AccountActivity
                .writeWaiting(waiting, value = false)
            AccountActivity
                .writeStatus(status, value = "Import timed out \u00b7 Try again")
        } catch (error: kotlinx.coroutines.CancellationException) {
            // Rethrowing lets outer cancellation stop the loop. This catch must come before the
            // Exception catch, because CancellationException is an Exception.
            throw error
        } catch (error: Exception) {
            AccountActivity
                .writeStatus(status, value = "Import failed \u00b7 Try again")
            withContext(NonCancellable + Dispatchers.IO) {
                activity.receiver.cleanupForFailure(error)
            }
            AccountActivity
                .writeWaiting(waiting, value = false)
        }
        delay(500L)
    }
}
