package com.cyrodex.dialer

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun OrderedPhoneActivity.loadSavedAccount(
    savedDelegate: MutableState<Boolean>,
    statusDelegate: MutableState<String?>,
) {
    // Writes defaults before the check; saveDefaultSipAccount catches its own exceptions.
    withContext(Dispatchers.IO) { saveDefaultSipAccount() }
    try {
        setSaved(savedDelegate, withContext(Dispatchers.IO) { hasSavedAccount() })
    } catch (e: Exception) {
        setStatus(statusDelegate, "Saved account unavailable")
    }
}
