package com.cyrodex.dialer

import com.cyrodex.dialer.data.DataImporter

internal suspend fun OrderedPhoneActivity.importAssetsIfNewer() {
    // Errors from the import never reach the caller.
    try {
        DataImporter(this).importFromAssetsIfNewer()
    } catch (e: Exception) {
        // A failed import leaves the existing data in place
    }
}
