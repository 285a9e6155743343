/*
 * Loads TouchFeedback on the IO dispatcher and suspends the caller until it finishes.
 */
package com.cyrodex.dialer

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadTouchFeedback(touch: TouchFeedback) {
    withContext(Dispatchers.IO) { touch.load() }
}
