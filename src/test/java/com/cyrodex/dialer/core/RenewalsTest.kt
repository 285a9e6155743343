/*
 * Checks Renewals.window, which takes a CRM renewal snapshot and returns its eligible rows grouped
 * by month for the month before today, today's month and the month after. The row builder defaults
 * to an open, unsigned renewal due in March with an E.164 number. The snapshot defaults to
 * reviewed, generated now and expiring an hour later.
 */
package com.cyrodex.dialer.core

import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class RenewalsTest {
    private val now = Instant.parse("2025-03-15T09:00:00Z")
    private val today = LocalDate.parse("2025-03-15")

    private fun row(id: String, due: String = "2025-03-20", account: String = "account-$id", customer: String = "IT100", e164: String? = "+390612345678", state: String = "open", signed: Boolean = false) =
        Renewal(id, account, customer, LocalDate.parse(due), e164, state, signed)

    private fun snapshot(rows: List<Renewal>, source: String = "crm", reviewed: Boolean = true, generatedAt: Instant = now, expiresAt: Instant = now.plusSeconds(3600)) =
        RenewalSnapshot(source, reviewed, generatedAt, expiresAt, rows)

    @Test fun windowGroupsThePreviousCurrentAndNextMonth() {
        // February 1 and April 30 are the window's edges and are kept, while May 1 falls outside.
        // A pending row counts like an open one, and rows due the same day come out in id order.
        val rows = listOf(row("b"), row("a"), row("feb", "2025-02-01", state = "pending"), row("apr", "2025-04-30"), row("may", "2025-05-01"))
        val groups = Renewals.window(snapshot(rows), today, now)
        assertEquals(listOf(YearMonth.of(2025, 2), YearMonth.of(2025, 3), YearMonth.of(2025, 4)), groups.map { it.month })
        assertEquals(listOf(listOf("feb"), listOf("a", "b"), listOf("apr")), groups.map { group -> group.rows.map { it.id } })
    }

    @Test fun ineligibleAndDuplicatedRowsAreLeftOut() {
        // Signed, closed, phoneless, non-E.164 and DE-customer rows are dropped. A repeated id
        // removes both copies, and so does an account shared by two rows.
        val rows = listOf(
            row("ok"), row("signed", signed = true), row("closed", state = "closed"), row("no-phone", e164 = null),
            row("local-phone", e164 = "0612345678"), row("foreign", customer = "DE100"), row("twice"), row("twice"),
            row("shared-1", account = "shared"), row("shared-2", account = "shared"),
        )
        assertEquals(listOf("ok"), Renewals.window(snapshot(rows), today, now).flatMap { group -> group.rows.map { it.id } })
    }

    @Test fun onlyReviewedSnapshotsNotFromTheFutureAreUsed() {
        // A generatedAt equal to now is accepted.
        Renewals.window(snapshot(listOf(row("a")), generatedAt = now), today, now)
        // A snapshot is refused when it is unreviewed, has a blank source, was generated after
        // now, or has already expired at now.
        listOf(
            snapshot(emptyList(), reviewed = false), snapshot(emptyList(), source = " "),
            snapshot(emptyList(), generatedAt = now.plusSeconds(1), expiresAt = now.plusSeconds(60)), snapshot(emptyList(), expiresAt = now),
        ).forEach { assertThrows(IllegalArgumentException::class.java) { Renewals.window(it, today, now) } }
    }
}
