package com.cyrodex.dialer

import androidx.compose.runtime.MutableState

internal suspend fun OrderedPhoneActivity.historyFilterReset(
    historyFilterDelegate: MutableState<String>,
) {
    // Only "Calls" and "Recordings" are kept; any other filter value becomes "Calls".
    if (getHistoryFilter(historyFilterDelegate) !in listOf("Calls", "Recordings")) setHistoryFilter(historyFilterDelegate, "Calls")
}
