/*
 * Checks that AudioRouteAttemptLatch holds an attempted endpoint only for the gate context it was
 * marked under. Confirming the same endpoint releases the mark once, while a different endpoint
 * does not. A newer context from begin on the same call drops the mark and makes the old context
 * useless for marking or confirming.
 */
package com.cyrodex.dialer.core

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class AudioRouteAttemptLatchTest {
    private val gate = RouteReceiptGate().apply { observe("call-1", true) }
    private val latch = AudioRouteAttemptLatch(gate)
    private val context = gate.begin("call-1")!!

    @Test fun aMarkedEndpointIsConfirmedOnce() {
        assertTrue(latch.mark("bt-1", context) && latch.attempted("bt-1"))
        assertFalse(latch.confirm("speaker", context))
        assertTrue(latch.confirm("bt-1", context))
        assertFalse(latch.attempted("bt-1"))
    }

    @Test fun onlyACurrentContextAndARealEndpointHoldTheLatch() {
        // A blank endpoint name is refused.
        assertFalse(latch.mark(" ", context))
        latch.mark("bt-1", context)
        val newer = gate.begin("call-1")!!
        assertFalse(latch.attempted("bt-1"))
        assertFalse(latch.mark("bt-1", context))
        assertFalse(latch.confirm("bt-1", newer))
    }
}
