package com.cyrodex.dialer.telephony

import kotlin.jvm.internal.Ref

// Closes the created engine unless it is the active engine with a configured account.
internal fun Ref.ObjectRef<LinphoneEngine?>.closeCreatedEngineUnlessActive(service: CallService) =
    element?.let { unpublished ->
        if (service.engine !== unpublished || !unpublished.hasConfiguredAccount()) {
            // A failing close must not stop the cleanup below.
            runCatching { unpublished.close() }
            // A published engine also loses its observers and registration state, so nothing
            // refers to the closed engine.
            if (service.engine === unpublished) {
                service.observers.forEach { it.cancel() }
                service.observers.clear()
                service.engine = null
                service.mutable.value = service.mutable.value.copy(registration = "not_registered")
            }
        }
    }
