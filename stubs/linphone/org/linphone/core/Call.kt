// Stand-in for the Linphone SDK (org.linphone.core, Java wrapper 5.x), which no registry here serves.
// One call of the stand-in core. Commands return 0 when the call is in a state that allows them (-1 otherwise)
// and move the call on the main looper. No media flows, so a recording holds silence for as long as it ran.
package org.linphone.core

import android.os.SystemClock
import java.io.File
import java.io.RandomAccessFile
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong

class Call internal constructor(
    val core: Core,
    val remoteAddress: Address,
    val dir: Dir,
    params: CallParams
) {
    enum class State {
        Idle, IncomingReceived, PushIncomingReceived, OutgoingInit, OutgoingProgress, OutgoingRinging,
        OutgoingEarlyMedia, Connected, StreamsRunning, Pausing, Paused, Resuming, Referred, Error, End,
        PausedByRemote, UpdatedByRemote, IncomingEarlyMedia, Updating, Released, EarlyUpdatedByRemote, EarlyUpdating
    }

    enum class Status { Success, Aborted, Missed, Declined, EarlyAborted, AcceptedElsewhere, DeclinedElsewhere }

    enum class Dir { Outgoing, Incoming }

    val nativePointer: Long = pointers.incrementAndGet()
    val callLog = CallLog(UUID.randomUUID().toString(), dir)
    var state: State = State.Idle
        private set
    var params: CallParams = params
        private set
    var microphoneMuted: Boolean = false
    internal var ending = false
        private set
    private var answered = false
    private var recording: Recording? = null

    /** The parameters in effect: once the streams run, audio uses PCMU at 8 kHz. */
    val currentParams: CallParams
        get() = params.copy().also { if (answered && !ending && it.isAudioEnabled) it.usedAudioPayloadType = pcmu }

    /** Only a device the core lists with the Play capability is taken. */
    var outputAudioDevice: AudioDevice? = core.builtIn(AudioDevice.Type.Earpiece)
        set(value) {
            if (value == null || !core.knows(value, AudioDevice.Capabilities.CapabilityPlay)) return
            field = value
            core.audioDeviceChanged(value)
        }

    /** Only a device the core lists with the Record capability is taken. */
    var inputAudioDevice: AudioDevice? = core.builtIn(AudioDevice.Type.Microphone)
        set(value) {
            if (value == null || !core.knows(value, AudioDevice.Capabilities.CapabilityRecord)) return
            field = value
            core.audioDeviceChanged(value)
        }

    val isRecording: Boolean get() = recording != null

    fun acceptWithParams(params: CallParams?): Int {
        if (state != State.IncomingReceived || ending) return -1
        if (params != null) this.params = params.copy()
        core.advance(this, State.Connected, State.StreamsRunning)
        return 0
    }

    fun accept(): Int = acceptWithParams(null)

    fun decline(reason: Reason): Int {
        if (state != State.IncomingReceived || ending) return -1
        return end(Status.Declined)
    }

    fun terminate(): Int {
        if (ending || state == State.Released) return -1
        return end(if (answered) Status.Success else if (dir == Dir.Outgoing) Status.Aborted else Status.Declined)
    }

    fun pause(): Int {
        if (state != State.StreamsRunning || ending) return -1
        core.advance(this, State.Paused)
        return 0
    }

    fun resume(): Int {
        if (state != State.Paused || ending) return -1
        core.advance(this, State.StreamsRunning)
        return 0
    }

    /** Sends one RFC 2833 event; needs running streams. */
    fun sendDtmf(dtmf: Char): Int = if (state == State.StreamsRunning && !ending && dtmf in "0123456789*#ABCD") 0 else -1

    /** Records the call into the WAV file its parameters name. */
    fun startRecording() {
        if (recording != null || ending) return
        val path = params.recordFile ?: return
        recording = runCatching { Recording(File(path)) }.getOrNull()
    }

    fun stopRecording() {
        recording?.finish()
        recording = null
    }

    internal fun enter(next: State) {
        state = next
        if (next == State.StreamsRunning) answered = true
        if (next == State.End || next == State.Error) stopRecording()
    }

    private fun end(status: Status): Int {
        ending = true
        callLog.status = status
        core.advance(this, State.End, State.Released)
        return 0
    }

    /** A 16-bit mono 8 kHz PCM WAV file: header and a first frame now, the rest of the elapsed time at [finish]. */
    private class Recording(file: File) {
        private val out = RandomAccessFile(file, "rw")
        private val startedAt = SystemClock.elapsedRealtime()
        private var dataBytes = 0

        init {
            out.setLength(0)
            out.write(ByteArray(44))
            append(FRAME_MS)
        }

        fun finish() {
            append((SystemClock.elapsedRealtime() - startedAt - FRAME_MS).coerceAtLeast(0L))
            out.close()
        }

        private fun append(ms: Long) {
            val bytes = (ms * RATE / 1000).toInt() * 2
            out.seek(44L + dataBytes)
            out.write(ByteArray(bytes))
            dataBytes += bytes
            out.seek(0)
            out.write(header(dataBytes))
        }

        private fun header(data: Int) = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN).apply {
            put("RIFF".toByteArray()).putInt(36 + data).put("WAVE".toByteArray())
            put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(RATE).putInt(RATE * 2).putShort(2).putShort(16)
            put("data".toByteArray()).putInt(data)
        }.array()
    }

    private companion object {
        const val RATE = 8000
        const val FRAME_MS = 20L
        val pointers = AtomicLong(0x7f00_0000L)
        val pcmu = PayloadType("PCMU", RATE, 0)
    }
}
