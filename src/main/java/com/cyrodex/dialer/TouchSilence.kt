/*
 * Silences touch feedback when active is true and otherwise does nothing.
 */
package com.cyrodex.dialer

internal suspend fun OrderedPhoneActivity.touchSilence(
    active: Boolean,
    touch: TouchFeedback,
) {
    if (active) touch.silence()
}
