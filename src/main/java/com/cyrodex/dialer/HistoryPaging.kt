/*
 * Turns the call history for a query and a contact snapshot into lazily loaded CallRow pages for
 * Compose. One HistoryPagingOwner is kept per set of inputs and supplies each new paging source to
 * the Pager. The old owner is closed when the inputs change or the composable leaves composition.
 */
package com.cyrodex.dialer

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.compose.LazyPagingItems
import androidx.paging.compose.collectAsLazyPagingItems
import com.cyrodex.dialer.core.ProjectionInput
import com.cyrodex.dialer.data.CallRow
import com.cyrodex.dialer.data.ContactSnapshot
import com.cyrodex.dialer.data.DialerDatabase
import com.cyrodex.dialer.data.HistoryPagingSource

@Composable
fun historyPagingItems(
    database: DialerDatabase,
    query: String,
    snapshot: ContactSnapshot,
): LazyPagingItems<CallRow> {
    // Used only as a remember key, together with database and query.
    val snapshotKey = ProjectionInput(snapshot)
    val pagingOwner = remember(database, query, snapshotKey) {
        HistoryPagingOwner(database, query, snapshot)
    }
    // Closes the owner when a new one replaces it or when this composable leaves composition.
    DisposableEffect(pagingOwner) { onDispose(pagingOwner::close) }
    // The Pager is rebuilt only with its owner. After each invalidation it asks pagingOwner.create
    // for a fresh source.
    val pages = remember(pagingOwner) {
        Pager(
            PagingConfig(
                pageSize = HistoryPagingSource.PAGE_SIZE,
                prefetchDistance = 10,
                enablePlaceholders = false,
                initialLoadSize = HistoryPagingSource.PAGE_SIZE,
                maxSize = 200,
            ),
            pagingSourceFactory = pagingOwner::create,
        ).flow
    }
    return pages.collectAsLazyPagingItems()
}
