/*
 * Pages Room call history for Paging 3, filtering by the search query in memory and reading
 * further raw rows until each load has enough matches. Keys hold raw table offsets rather than
 * visible positions, so append and refresh walk forward from an offset and prepend walks backward
 * from an exclusive end, in PAGE_SIZE chunks. A refresh key can also carry a call id, whose
 * current offset is looked up when the load runs. A table observer invalidates the source on any
 * change to calls, and is detached once the source is invalid.
 */
package com.cyrodex.dialer.data

import androidx.paging.PagingSource
import androidx.paging.PagingState
import androidx.room.InvalidationTracker
import androidx.room.withTransaction
import com.cyrodex.dialer.core.HistorySearch
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * Pages the call history from the Room cache without dropping the rows
 * between two raw pages. Query filtering happens locally; each load keeps
 * paging until it can return the requested visible rows.
 */
internal class HistoryPagingSource(
    private val database: DialerDatabase,
    private val query: String = "",
    private val snapshot: ContactSnapshot = ContactSnapshot(),
) : PagingSource<HistoryPageKey, CallRow>() {
    /**
     * Any write to the calls table invalidates this source, so Paging creates a new one.
     */
    private val observer = object : InvalidationTracker.Observer("calls") {
        override fun onInvalidated(tables: Set<String>) {
            invalidate()
        }
    }

    init {
        database.invalidationTracker.addObserver(observer)
        // Once invalidated, the observer is removed so the tracker stops calling a source that is
        // no longer used.
        registerInvalidatedCallback {
            database.invalidationTracker.removeObserver(observer)
        }
    }

    /**
     * Refresh resumes at the raw start of the closest page: its prevKey offset, or 0 when there is
     * none. It also carries the page's first call id so the offset can be looked up again after
     * rows shift.
     */
    override fun getRefreshKey(state: PagingState<HistoryPageKey, CallRow>): HistoryPageKey? {
        val anchor = state.anchorPosition ?: return null
        val page = state.closestPageToPosition(anchor) ?: return null
        return HistoryPageKey(
            rawOffset = page.prevKey?.rawOffset ?: 0,
            refreshAnchorId = page.data.firstOrNull()?.pbxCallId,
        )
    }

    override suspend fun load(params: LoadParams<HistoryPageKey>): LoadResult<HistoryPageKey, CallRow> =
        withContext(Dispatchers.IO) {
            try {
                currentCoroutineContext().ensureActive()
                if (invalid) return@withContext LoadResult.Invalid()
                // Visible rows per load are capped at PAGE_SIZE, so a larger initial loadSize such
                // as 120 becomes 40.
                val requested = params.loadSize.coerceIn(1, PAGE_SIZE)
                // All raw reads for one load share one transaction, so the offsets stay consistent
                // between chunks.
                val result = database.withTransaction {
                    val out = ArrayList<CallRow>(requested)
                    val nextKey: HistoryPageKey?
                    val prevKey: HistoryPageKey?
                    if (params is LoadParams.Prepend) {
                        // For prepend, the key offset is an exclusive end. From rawEnd 100 the
                        // reads cover rows 60..99, then 20..59, then 0..19.
                        val rawEnd = params.key.rawOffset.coerceAtLeast(0)
                        var rawCursor = rawEnd
                        while (rawCursor > 0 && out.size < requested) {
                            currentCoroutineContext().ensureActive()
                            val rawStart = (rawCursor - PAGE_SIZE).coerceAtLeast(0)
                            val raw = database.dao()
                                .historyPage(rawCursor - rawStart, rawStart)
                            val matchedIds = matchedIds(raw)
                            // Scanning backward takes the rows nearest rawEnd first, and rawCursor
                            // follows the raw index of the row being examined.
                            for (index in raw.indices.reversed()) {
                                currentCoroutineContext().ensureActive()
                                rawCursor = rawStart + index
                                if (matchedIds == null || raw[index].pbxCallId in matchedIds) {
                                    out.add(raw[index])
                                }
                                // Stopping here leaves rawCursor on the earliest added row, so the
                                // next prepend ends just before it.
                                if (out.size == requested) break
                            }
                            // Once the whole raw page is consumed, continue from its start.
                            if (out.size < requested) rawCursor = rawStart
                        }
                        // Rows were gathered newest-index-first, so this restores ascending raw
                        // order.
                        out.reverse()
                        // The following page starts at rawEnd, where the page that asked for this
                        // prepend began.
                        nextKey = HistoryPageKey(rawEnd)
                        prevKey = rawCursor.takeIf { it > 0 }?.let(::HistoryPageKey)
                    } else {
                        // Refresh prefers the anchor's current offset, then the stored offset,
                        // then 0.
                        val requestedStart = when (params) {
                            is LoadParams.Refresh -> params.key?.refreshAnchorId
                                ?.let { database.dao().historyOffsetFor(it) }
                                ?: params.key?.rawOffset
                                ?: 0
                            else -> params.key?.rawOffset ?: 0
                        }.coerceAtLeast(0)
                        var rawCursor = requestedStart
                        var exhausted = false
                        while (out.size < requested && !exhausted) {
                            currentCoroutineContext().ensureActive()
                            val raw = database.dao().historyPage(PAGE_SIZE, rawCursor)
                            if (raw.isEmpty()) {
                                exhausted = true
                                break
                            }
                            val matchedIds = matchedIds(raw)
                            var consumed = 0
                            for (row in raw) {
                                currentCoroutineContext().ensureActive()
                                // rawCursor moves one step per row examined, so an early break
                                // leaves the next key on the first unread row and no row is
                                // skipped.
                                consumed++
                                rawCursor++
                                if (matchedIds == null || row.pbxCallId in matchedIds) out.add(row)
                                if (out.size == requested) break
                            }
                            // Only a short raw page that was read to its end counts as the end. A
                            // final page of exactly 40 rows costs one more read, which returns
                            // empty.
                            exhausted = consumed == raw.size && raw.size < PAGE_SIZE
                        }
                        // For example, with no query, 40 requested from offset 80 reads rows
                        // 80..119, and nextKey is 120.
                        nextKey = rawCursor.takeUnless { exhausted }?.let(::HistoryPageKey)
                        prevKey = requestedStart.takeIf { it > 0 }?.let(::HistoryPageKey)
                    }
                    LoadResult.Page(
                        data = out,
                        prevKey = prevKey,
                        nextKey = nextKey,
                    )
                }
                currentCoroutineContext().ensureActive()
                // A change during the load makes it return Invalid rather than a page from old
                // data.
                if (invalid) LoadResult.Invalid() else result
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                LoadResult.Error(e)
            }
        }

    /**
     * Null means no filtering. Otherwise this returns the ids of the raw rows that HistorySearch
     * keeps, matching on number, result and the contact label resolved from the snapshot.
     */
    private fun matchedIds(raw: List<CallRow>): Set<String>? {
        if (query.isEmpty()) return null
        return HistorySearch.filter(
            raw,
            query,
            { it.e164 },
            { it.result },
            { row -> ContactFeatures.resolvePhoneLabel(row.e164, snapshot) },
        ).mapTo(HashSet()) { it.pbxCallId }
    }

    /**
     * This is both the raw chunk size and the cap on visible rows per load.
     */
    companion object { const val PAGE_SIZE = 40 }
}
