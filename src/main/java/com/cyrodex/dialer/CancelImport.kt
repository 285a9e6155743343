/*
 * Runs the blocking import cancellation on the IO dispatcher, then reports it in the status text.
 */
package com.cyrodex.dialer

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun AccountActivity.cancelImport(status: MutableState<String>, busy: MutableState<Boolean>) {
    try {
        withContext(Dispatchers.IO) {
            cancelImportBlock(this@cancelImport)
        }
        status.value = "Import cancelled"
    } finally {
        // Cleared even when cancellation throws, so the UI is not left busy.
        busy.value = false
    }
}
