/*
 * Keeps the rows whose number, result or label contains the query, ignoring case, and returns the
 * rows unchanged when the query is empty.
 */
package com.cyrodex.dialer.core

object HistorySearch {
    fun <T> filter(
        rows: List<T>,
        query: String,
        number: (T) -> String,
        result: (T) -> String,
        label: (T) -> String,
    ): List<T> = if (query.isEmpty()) rows else rows.filter {
        number(it).contains(query, ignoreCase = true) ||
            result(it).contains(query, ignoreCase = true) ||
            label(it).contains(query, ignoreCase = true)
    }
}
