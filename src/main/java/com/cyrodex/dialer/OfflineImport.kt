/*
 * Imports bundled or private data off the main thread and reports the counts, or a failure,
 * through the status state.
 */
package com.cyrodex.dialer

import androidx.compose.runtime.MutableState
import com.cyrodex.dialer.data.DataImporter
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun OrderedPhoneActivity.runOfflineImport(status: MutableState<String?>) {
    try {
        val receipt = withContext(Dispatchers.IO) {
            val importer = DataImporter(this@runOfflineImport)
            // The bundled assets are used first; if that returns null, consumePrivate runs
            // instead, and a null from both leaves the status unchanged.
            importer.importFromAssetsIfEmpty() ?: importer.consumePrivate()
        }
        receipt?.let { status.value = "Imported ${it.getInt("contacts")} contacts and ${it.getInt("calls")} calls" }
    } catch (failure: CancellationException) {
        throw failure
    } catch (_: Exception) {
        status.value = "Offline import failed · Existing data remains available"
    }
}
