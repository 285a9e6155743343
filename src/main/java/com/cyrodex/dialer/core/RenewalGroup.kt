/*
 * Pairs one calendar month with the renewal rows that fall due in it.
 */
package com.cyrodex.dialer.core

import java.time.YearMonth

data class RenewalGroup(val month: YearMonth, val rows: List<Renewal>)
