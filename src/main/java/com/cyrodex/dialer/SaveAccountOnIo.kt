/*
 * Runs saveAccountCredentials on the IO dispatcher, so the store and JSON work leaves the caller's
 * thread while the caller suspends until it returns or throws.
 */
package com.cyrodex.dialer

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun saveAccountOnIo(
    activity: AccountActivity,
    host: String,
    port: Int?,
    password: MutableState<String>,
    provider: MutableState<String>,
    username: MutableState<String>,
    authUsername: MutableState<String>,
    transport: MutableState<String>,
) {
    withContext(Dispatchers.IO) {
        saveAccountCredentials(activity, host, port, password, provider, username, authUsername, transport)
    }
}
