/*
 * Paging key pairing a raw offset with an optional refresh anchor id.
 */
package com.cyrodex.dialer.data

data class HistoryPageKey(val rawOffset: Int, val refreshAnchorId: String? = null)
