/*
 * Checks the call rules, which need no Android. RecordingState goes from idle to active only with
 * consent on the same connected call, and it then finalizes or fails depending on size and on both
 * directions being verified. Dtmf accepts the twelve keypad symbols only on a connected call with
 * negotiated telephone events. SipPolicy recognises a telephone-event rtpmap entry only at a
 * dynamic payload type and 8000 Hz.
 */
package com.cyrodex.dialer.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class CallRulesTest {
    private val connected = CallSession("call-1", CallPhase.CONNECTED, telephoneEventNegotiated = true)

    @Test fun aConsentedRecordingOfTheConnectedCallIsFinalized() {
        val active = RecordingState("call-1").start(connected, consent = true, path = "/data/recordings/call-1.wav")
        assertEquals(RecordingPhase.ACTIVE to "/data/recordings/call-1.wav", active.phase to active.privatePath)
        assertEquals(RecordingPhase.FINALIZED to 4_000L, active.finalized(4_000, bothDirectionsVerified = true).let { it.phase to it.bytes })
    }

    @Test fun recordingsStartOnlyOnceOnTheirConnectedCallAndFailWhenIncomplete() {
        val idle = RecordingState("call-1")
        // Missing consent is an argument error, while a wrong call id or a call not yet connected
        // is a state error.
        assertThrows(IllegalArgumentException::class.java) { idle.start(connected, consent = false, path = "/r.wav") }
        assertThrows(IllegalStateException::class.java) { idle.start(connected.copy(id = "call-2"), true, "/r.wav") }
        assertThrows(IllegalStateException::class.java) { idle.start(connected.copy(phase = CallPhase.CONNECTING), true, "/r.wav") }
        // Finalizing a recording that never started is a state error.
        assertThrows(IllegalStateException::class.java) { idle.finalized(4_000, true) }
        val active = idle.start(connected, true, "/r.wav")
        assertThrows(IllegalStateException::class.java) { active.start(connected, true, "/r.wav") }
        // 44 bytes is refused while 4,000 passes, so the minimum size lies between them; an
        // unverified direction fails even at 4,000 bytes.
        assertEquals(RecordingPhase.FAILED, active.finalized(44, true).phase)
        assertEquals(RecordingPhase.FAILED, active.finalized(4_000, bothDirectionsVerified = false).phase)
    }

    @Test fun dtmfDigitsNeedAConnectedCallWithNegotiatedEvents() {
        "0123456789*#".forEach { Dtmf.validate(connected, it) }
        assertThrows(IllegalArgumentException::class.java) { Dtmf.validate(connected, 'A') }
        assertThrows(IllegalStateException::class.java) { Dtmf.validate(connected.copy(telephoneEventNegotiated = false), '1') }
        assertThrows(IllegalStateException::class.java) { Dtmf.validate(connected.copy(phase = CallPhase.INCOMING), '1') }
    }

    @Test fun telephoneEventsAreDynamicPayloadsAt8000Hz() {
        assertTrue(SipPolicy.telephoneEvent("101 telephone-event/8000"))
        assertTrue(SipPolicy.telephoneEvent("96 TELEPHONE-EVENT/8000/1"))
        // Payload types 95 and 128 fall outside the dynamic range 96 to 127, 16000 is the wrong
        // clock rate, and a channel count of 2 is refused while 1 passes; null gives false rather
        // than an error.
        listOf("95 telephone-event/8000", "128 telephone-event/8000", "101 telephone-event/16000", "101 telephone-event/8000/2", null)
            .forEach { assertFalse(it, SipPolicy.telephoneEvent(it)) }
    }
}
