/*
 * Turns a reviewed snapshot into eligible renewals grouped by due month. window first rejects
 * unreviewed, unsourced, future-dated or zero-length snapshots, then filters rows and buckets them
 * into the previous, current and next month around today.
 */
package com.cyrodex.dialer.core

import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth

/**
 * Pure renewal eligibility kernel. It does not fetch or revalidate sources; a caller must
 * provide already-reviewed rows.
 */
object Renewals {
    fun window(snapshot: RenewalSnapshot, today: LocalDate, now: Instant): List<RenewalGroup> {
        require(snapshot.reviewed && snapshot.source.isNotBlank()) { "Reviewed source required" }
        require(!snapshot.generatedAt.isAfter(now)) { "Snapshot future dated" }
        require(snapshot.expiresAt.isAfter(snapshot.generatedAt))
        // Any id or accountId seen more than once excludes every row that shares it, not only the
        // extra copies.
        val duplicates = snapshot.rows.groupingBy { it.id }.eachCount().filterValues { it > 1 }.keys
        val duplicateAccounts = snapshot.rows.groupingBy { it.accountId }.eachCount().filterValues { it > 1 }.keys
        val eligible = snapshot.rows.filter {
            it.id.isNotBlank() && it.accountId.isNotBlank() && it.id !in duplicates && it.accountId !in duplicateAccounts && Regex("IT[0-9]+").matches(it.customerId) &&
                it.state in setOf("open", "pending") &&
                !it.signedCurrentCycle && it.e164 != null && Regex("\\+[1-9][0-9]{6,14}").matches(it.e164)
        }
        val month = YearMonth.from(today)
        // Always yields three groups, even when some are empty. For example, a March today gives
        // February, March and April, and rows due outside those months are dropped.
        return (-1L..1L).map { offset ->
            val m = month.plusMonths(offset)
            // Rows with the same due date are ordered by id, so the order within each month does
            // not depend on input order.
            RenewalGroup(m, eligible.filter { YearMonth.from(it.due) == m }.sortedWith(compareBy(Renewal::due, Renewal::id)))
        }
    }
}
