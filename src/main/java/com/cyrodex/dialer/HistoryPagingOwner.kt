/*
 * Ties one database, query and contact snapshot to a DisposableSourceOwner that builds
 * HistoryPagingSource instances on request and is released through close.
 */
package com.cyrodex.dialer

import com.cyrodex.dialer.core.DisposableSourceOwner
import com.cyrodex.dialer.data.ContactSnapshot
import com.cyrodex.dialer.data.DialerDatabase
import com.cyrodex.dialer.data.HistoryPagingSource

internal class HistoryPagingOwner(
    private val database: DialerDatabase,
    private val query: String,
    private val snapshot: ContactSnapshot,
) {
    /**
     * Every source is built from the same three inputs. The owner is also told how to watch a
     * source for invalidation and how to invalidate it.
     */
    private val owner = DisposableSourceOwner<HistoryPagingSource>(
        factory = { HistoryPagingSource(database, query, snapshot) },
        observeInvalidation = { source, callback -> source.registerInvalidatedCallback(callback) },
        invalidate = { it.invalidate() },
    )

    fun create(): HistoryPagingSource = owner.create()

    fun close() {
        owner.close()
    }
}
