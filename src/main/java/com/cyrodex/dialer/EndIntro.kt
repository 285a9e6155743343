/*
 * Sets introEligible to false when active is true; otherwise does nothing.
 */
package com.cyrodex.dialer

internal suspend fun OrderedPhoneActivity.endIntroIf(active: Boolean) {
    if (active) introEligible = false
}
