package com.cyrodex.dialer

import androidx.compose.runtime.MutableState

internal suspend fun OrderedPhoneActivity.historyFilterReset(
    historyFilter: MutableState<String>,
) {
    // Any value other than Calls or Recordings, including an empty string, is replaced with Calls.
    if (getHistoryFilter(historyFilter) !in listOf("Calls", "Recordings")) setHistoryFilter(historyFilter, "Calls")
}
