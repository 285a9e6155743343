/*
 * Runs touch.load in the caller's context; TouchLoadTask calls it on Dispatchers.IO.
 */
package com.cyrodex.dialer

import kotlinx.coroutines.CoroutineScope

internal class TouchLoadBlock(private val touch: TouchFeedback) {
    suspend fun invoke(scope: CoroutineScope) {
        touch.load()
    }
}
