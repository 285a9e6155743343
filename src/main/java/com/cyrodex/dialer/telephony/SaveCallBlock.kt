/*
 * Stores a call row, then caches its timing metadata as JSON under a call-specific key.
 */
package com.cyrodex.dialer.telephony

import com.cyrodex.dialer.data.CacheRow
import com.cyrodex.dialer.data.CallRow
import org.json.JSONObject

internal class SaveCallBlock(
  private val service: CallService,
  private val row: CallRow,
  private val id: String,
  private val metadata: JSONObject,
) {
  suspend operator fun invoke() {
    service.database.dao().putCall(row)
    // The entry key is call-timing: plus the id, stamped with current epoch milliseconds.
    service.database.dao().putCache(
      CacheRow(
        "call-timing:$id",
        metadata.toString(),
        System.currentTimeMillis(),
      ),
    )
  }
}
