package com.cyrodex.dialer

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Loads the touch feedback on the IO dispatcher.
internal class TouchLoadTask(private val touch: TouchFeedback) {
    suspend fun invoke(scope: CoroutineScope) {
        // withContext suspends until loading ends; the block gets the IO coroutine's scope, not
        // the argument.
        withContext(Dispatchers.IO) { TouchLoadBlock(touch).invoke(this) }
    }
}
