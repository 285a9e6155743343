/*
 * Closes an engine that was never published, ignoring close errors, and clears the holder only if
 * it still points at that engine.
 */
package com.cyrodex.dialer.telephony

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

internal suspend fun discardUnpublishedEngine(created: Ref.ObjectRef<LinphoneEngine?>, unpublished: LinphoneEngine) =
    withContext(NonCancellable + Dispatchers.Main.immediate) {
        runCatching { unpublished.close() }
        if (created.element === unpublished) {
            created.element = null
        }
    }
