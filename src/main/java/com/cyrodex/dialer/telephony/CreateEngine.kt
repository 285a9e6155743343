/*
 * Builds a LinphoneEngine for the service and records it in the shared reference before returning
 * it.
 */
package com.cyrodex.dialer.telephony

import kotlin.jvm.internal.Ref

/**
 * Because the engine is recorded first, closeCreatedEngineUnlessActive and
 * discardUnpublishedEngine can still find and close it.
 */
internal suspend fun CallService.createEngine(created: Ref.ObjectRef<LinphoneEngine?>) =
    LinphoneEngine(this).also { created.element = it }
