/*
 * Wraps a Linphone core so a dialer can hold one SIP account and one call at a time. Every entry
 * point except one device-list callback first checks that it runs on the main looper. start must
 * run before enrollSip, and dial also needs the account to report registered. The core listener
 * turns native call and registration callbacks into PhoneState and registration strings, and sends
 * each new call-and-phase pair to the events channel. For audio routing, the chosen devices and
 * the native pointer of their call are stored in expectedRoute; selectedPlatformRoute only reports
 * a route that still matches that record.
 */
package com.cyrodex.dialer.telephony

import android.content.Context
import android.os.Looper
import android.os.SystemClock
import com.cyrodex.dialer.core.BluetoothCandidate
import com.cyrodex.dialer.core.BluetoothSelection
import com.cyrodex.dialer.core.IncomingCallState
import com.cyrodex.dialer.core.NativeCallOwnership
import com.cyrodex.dialer.core.RegistrationRefreshOwnership
import com.cyrodex.dialer.core.SipPolicy
import com.cyrodex.dialer.core.SipProfile
import java.io.File
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.withTimeout
import org.linphone.core.Account
import org.linphone.core.AudioDevice
import org.linphone.core.Call
import org.linphone.core.CallParams
import org.linphone.core.Core
import org.linphone.core.CoreListenerStub
import org.linphone.core.Factory
import org.linphone.core.LogCollectionState
import org.linphone.core.MediaDirection
import org.linphone.core.MediaEncryption
import org.linphone.core.Reason
import org.linphone.core.RegistrationState
import org.linphone.core.TransportType

/**
 * isolatedConfig is optional; when given, its path is the configuration file the core is created
 * with.
 */
class LinphoneEngine(context: Context, isolatedConfig: File? = null) {
    private val factory = Factory.instance()
    /**
     * The application context is passed, not the caller's context, so the core does not hold an
     * Activity.
     */
    private val core = factory.createCore(isolatedConfig?.path, null, context.applicationContext)
    /**
     * Holds the latest snapshot of the call the engine tracks; it starts idle with no call id and
     * is replaced or copied by the listener, routing and recording code.
     */
    private val mutable = MutableStateFlow(PhoneState(callId = null, phase = "idle"))
    val state = mutable.asStateFlow()
    /**
     * A counter raised on every device-list or device-change callback, so collectors know to read
     * routes() again; its value has no other meaning.
     */
    private val audioRevisionMutable = MutableStateFlow(0L)
    val audioRevision = audioRevisionMutable.asStateFlow()
    /**
     * The one call all commands act on. dial sets it, and the listener sets it on each accepted
     * state and clears it on End, Error or Released.
     */
    private var current: Call? = null
    private val nativeOwnership = NativeCallOwnership()
    /**
     * A buffer of 256 events; the listener uses trySend, which never suspends, so a full buffer
     * makes the send fail instead of blocking the callback.
     */
    private val callEvents = Channel<PhoneState>(capacity = 256)
    val events: Flow<PhoneState> = callEvents.receiveAsFlow()
    /**
     * Keyed by native call pointer. An entry is created on the first accepted callback and removed
     * on Released, including for rejected calls.
     */
    private val nativeCallClocks = mutableMapOf<Long, NativeCallClock>()
    // Keeps both a monotonic elapsed clock and a wall-clock epoch per native call.
    private data class NativeCallClock(
        var connectedAtElapsed: Long? = null,
        var connectedAtEpoch: Long? = null,
        var endedAtElapsed: Long? = null
    )
    /**
     * Holds one of not_registered, registering, registered or registration_failed, set by the
     * listener and the refresh methods.
     */
    private val registrationMutable = MutableStateFlow("not_registered")
    private val registrationRefreshOwnership = RegistrationRefreshOwnership()
    val registration = registrationMutable.asStateFlow()
    private var activeProfile: SipProfile? = null
    private var started = false
    private var closed = false
    internal var recordFile: File? = null
        private set
    /**
     * The route last confirmed by selectRoute or selectPlatformRoute, with the native pointer of
     * the call it was set on. Both are cleared on terminal states.
     */
    private var expectedRoute: EffectiveRoute? = null
    private var expectedRoutePointer: Long? = null
    /**
     * The pointer and phase last sent to events, used to drop repeated callbacks that map to the
     * same phase.
     */
    private var lastEventPointer: Long? = null
    private var lastEventPhase: String? = null
    private val listener = object : CoreListenerStub() {
        override fun onCallStateChanged(core: Core, call: Call, state: Call.State, message: String) {
            mainThread()
            val terminal = state in setOf(Call.State.End, Call.State.Error, Call.State.Released)
            val startsCall = state in setOf(
                Call.State.IncomingReceived,
                Call.State.PushIncomingReceived,
                Call.State.OutgoingInit
            )
            // If the ownership gate refuses this callback, the state flow and events stay as they
            // are, so a second call cannot overwrite the first call's snapshot.
            if (!nativeOwnership.accept(call.nativePointer, startsCall, terminal)) {
                // Another call owns the engine; reject a competing incoming call as busy.
                if (state in setOf(
                        Call.State.IncomingReceived,
                        Call.State.PushIncomingReceived
                    ) &&
                    current?.nativePointer != call.nativePointer
                ) {
                    // A failed busy decline is ignored so the callback still returns normally.
                    runCatching { call.decline(Reason.Busy) }
                }
                // The clock is dropped on Released even here, so refused calls do not leave
                // entries in the map.
                if (state == Call.State.Released) nativeCallClocks.remove(call.nativePointer)
                return
            }
            val clock = nativeCallClocks.getOrPut(call.nativePointer) { NativeCallClock() }
            // The connect time is stamped once, at whichever of Connected or StreamsRunning comes
            // first, and never after an end was seen. For example, Connected at 10 000 ms elapsed
            // followed by StreamsRunning at 10 400 ms keeps 10 000.
            if (state in setOf(Call.State.Connected, Call.State.StreamsRunning) &&
                clock.connectedAtElapsed == null &&
                clock.endedAtElapsed == null
            ) {
                clock.connectedAtElapsed = SystemClock.elapsedRealtime()
                clock.connectedAtEpoch = System.currentTimeMillis()
            }
            // The end time is stamped by the first terminal state only, so End followed by
            // Released keeps End's time.
            if (state in setOf(Call.State.End, Call.State.Error, Call.State.Released) &&
                clock.endedAtElapsed == null
            ) {
                clock.endedAtElapsed = SystemClock.elapsedRealtime()
            }
            if (!terminal && expectedRoutePointer == call.nativePointer) Unit
            else if (!terminal) {
                expectedRoute = null
                expectedRoutePointer = null
            } else {
                expectedRoute = null
                expectedRoutePointer = null
            }
            // A terminal state frees the engine for the next dial or incoming call.
            current = if (state in setOf(Call.State.End, Call.State.Error, Call.State.Released)) null else call
            // Order matters: the pending-incoming test runs first, and only StreamsRunning counts
            // as connected. Any other state that no branch names falls through to connecting.
            val phase = when {
                IncomingCallState.pending(state.name) -> "incoming"
                state == Call.State.StreamsRunning -> "connected"
                state == Call.State.Paused || state == Call.State.PausedByRemote -> "held"
                state == Call.State.End || state == Call.State.Released -> "ended"
                state == Call.State.Error -> "failed"
                else -> "connecting"
            }
            // The call id, remote username and recording flag are read from the native call at
            // each callback. terminalStatus keeps only the two "elsewhere" call-log statuses, by
            // name, and only on terminal states.
            mutable.value = PhoneState(
                callId = call.callLog.callId,
                phase = phase,
                recording = call.isRecording,
                error = if (phase == "failed") "Call failed" else null,
                remoteNumber = call.remoteAddress.username,
                connectedAtElapsed = clock.connectedAtElapsed,
                connectedAtEpoch = clock.connectedAtEpoch,
                endedAtElapsed = clock.endedAtElapsed,
                terminalStatus = if (terminal) when (call.callLog.status.name) {
                    "AcceptedElsewhere", "DeclinedElsewhere" -> call.callLog.status.name
                    else -> null
                } else null
            )
            // A new call pointer or a new phase counts as a change; for example, two callbacks in
            // a row that both map to connecting emit one event.
            val changed = lastEventPointer != call.nativePointer || lastEventPhase != phase
            if (changed) {
                lastEventPointer = call.nativePointer
                lastEventPhase = phase
                // The error is written into the state flow only; the event itself is lost when the
                // buffer holds 256 unread entries.
                if (callEvents.trySend(mutable.value).isFailure) {
                    // Surface a dropped event instead of losing it silently.
                    mutable.value = mutable.value.copy(error = "Call event queue full · Call history may be incomplete")
                }
            }
            // The clock is removed after the final snapshot is built, so the ended PhoneState
            // still carries its connect and end times.
            if (state == Call.State.Released) nativeCallClocks.remove(call.nativePointer)
        }

        override fun onAccountRegistrationStateChanged(
            core: Core,
            account: Account,
            state: RegistrationState,
            message: String
        ) {
            mainThread()
            // Every state except Progress ends the pending refresh, whether it reports success,
            // failure or anything else.
            if (state != RegistrationState.Progress) registrationRefreshOwnership.completed()
            // Any state other than Ok, Progress or Failed is shown as not_registered.
            registrationMutable.value = when (state) {
                RegistrationState.Ok -> "registered"
                RegistrationState.Progress -> "registering"
                RegistrationState.Failed -> "registration_failed"
                else -> "not_registered"
            }
        }

        override fun onAudioDevicesListUpdated(core: Core) {
            // The observable route must change when the platform's exact endpoint
            // set changes, even when both selected device objects are retained.
            val call = current ?: return
            // During StreamsRunning, if the id of either selected device is no longer in the
            // extended list, the UI is asked to choose again; selectPlatformRoute clears this
            // error.
            if (call.state == Call.State.StreamsRunning &&
                (!core.extendedAudioDevices.any { it.id == call.outputAudioDevice?.id } ||
                    !core.extendedAudioDevices.any { it.id == call.inputAudioDevice?.id })
            ) {
                mutable.value = mutable.value.copy(error = "Choose audio")
            }
            // The revision rises on every list update, whether or not a call exists.
            audioRevisionMutable.value += 1
        }

        override fun onAudioDeviceChanged(core: Core, device: AudioDevice) {
            mainThread()
            audioRevisionMutable.value += 1
        }
    }

    init {
        // Tells the core not to keep authentication data in its configuration.
        core.config.setInt("sip", "store_auth_info", 0)
        // DTMF is sent in the media stream as RFC 2833 events, not as SIP INFO messages.
        core.setUseInfoForDtmf(false)
        core.setUseRfc2833ForDtmf(true)
        core.enableLogCollection(LogCollectionState.Disabled)
        core.addListener(listener)
        // With auto-iterate on, the core processes its events by itself, so this class never calls
        // iterate.
        core.isAutoIterateEnabled = true
    }

    private fun mainThread() {
        // A call from any other thread throws IllegalStateException before touching the core.
        check(Looper.myLooper() == Looper.getMainLooper()) { "Telephony main thread required" }
    }

    fun start() {
        mainThread()
        check(!closed)
        // A repeated start does nothing. started becomes true only after core.start returns 0; any
        // other result throws and leaves it false.
        if (!started) {
            check(core.start() == 0)
            started = true
        }
    }

    fun hasConfiguredAccount(): Boolean {
        mainThread()
        // Exactly one account counts as configured; zero, or more than one, returns false.
        return !closed && core.accountList.size == 1
    }

    fun getPendingRegistrationRefreshToken(): Long? {
        mainThread()
        return registrationRefreshOwnership.pending
    }

    /**
     * Returns the token from the refresh-ownership tracker, so a later timeout can be matched to
     * this refresh. It throws while any call exists.
     */
    fun refreshRegistration(): Long {
        mainThread()
        check(started && !closed && core.accountList.size == 1)
        check(current == null && core.callsNb == 0) { "A call is active" }
        // The token lets a later timeout be matched to this refresh.
        val token = registrationRefreshOwnership.begin()
        registrationMutable.value = "registering"
        try {
            core.refreshRegisters()
        } catch (error: Exception) {
            // Release the pending refresh so it does not stay in progress.
            registrationRefreshOwnership.completed()
            registrationMutable.value = "registration_failed"
            throw error
        }
        return token
    }

    /**
     * A null token applies to whatever refresh is pending. A non-null token that no longer matches
     * the pending one is ignored.
     */
    fun registrationRefreshTimedOut(token: Long? = null) {
        mainThread()
        // A stale timeout must not reset a newer refresh.
        if (token != null && registrationRefreshOwnership.pending != token) return
        // Only a registering status, with no call active, is moved to not_registered. A timeout
        // that arrives after Ok or Failed changes nothing.
        if (started && !closed && current == null && core.callsNb == 0 &&
            registrationMutable.value == "registering"
        ) {
            registrationRefreshOwnership.completed()
            registrationMutable.value = "not_registered"
        }
    }

    fun recoverAbandonedRegistrationRefresh(token: Long? = null) {
        mainThread()
        // The tracker decides from the token and the two conditions; the status is reset only when
        // release returns true.
        if (registrationRefreshOwnership.release(
                token,
                started && !closed && current == null && core.callsNb == 0,
                registrationMutable.value == "registering"
            )
        ) registrationMutable.value = "not_registered"
    }

    /**
     * Adds the single SIP account. It requires a started, open engine with no account yet, and a
     * verified parallel-registration flag.
     */
    fun enrollSip(
        identity: String,
        server: String,
        username: String,
        password: String,
        profile: SipProfile,
        parallelWindowsVerified: Boolean,
        authUsername: String? = null
    ) {
        mainThread()
        check(started && !closed)
        // Refuse registration until safe coexistence with Windows is verified.
        if (!SipPolicy.registrationAllowed(parallelWindowsVerified)) {
            error("Windows registration safety must be verified")
        }
        check(core.accountList.isEmpty()) { "Account already configured" }
        val address = factory.createAddress(identity) ?: error("Invalid SIP identity")
        val proxy = factory.createAddress(server) ?: error("Invalid SIP server")
        // The transport comes from the server address; anything other than TCP or TLS, including
        // none, is checked as UDP.
        val transport = when (proxy.transport) {
            TransportType.Tcp -> "TCP"
            TransportType.Tls -> "TLS"
            else -> "UDP"
        }
        val host = proxy.domain ?: error("SIP host required")
        // The endpoint is validated before any auth info or account is added, so a rejected
        // endpoint leaves the core unchanged.
        SipPolicy.validateEndpoint(profile, host, proxy.port, transport)
        // A blank auth username is passed as none.
        core.addAuthInfo(
            factory.createAuthInfo(
                username,
                authUsername?.takeIf(String::isNotBlank),
                password,
                null,
                null,
                address.domain
            )
        )
        val params = core.createAccountParams()
        // Each account setter returns 0 on success; any other result throws, and then no account
        // has been added yet.
        check(params.setIdentityAddress(address) == 0)
        check(params.setServerAddress(proxy) == 0)
        params.isRegisterEnabled = true
        val account = core.createAccount(params)
        check(core.addAccount(account) == 0)
        // Making it the default account lets inviteAddressWithParams use it without naming it.
        core.defaultAccount = account
        activeProfile = profile
    }

    /**
     * Builds params for both dialing (call null) and answering (the incoming call). It also
     * records the recording path and turns the core microphone on.
     */
    private fun callParams(call: Call?, path: File): CallParams {
        recordFile = path
        // Clear any core-level mute left over from a previous call.
        core.isMicEnabled = true
        return (core.createCallParams(call) ?: error("Call parameters unavailable")).apply {
            isVideoEnabled = false
            isAudioEnabled = true
            isMicEnabled = true
            audioDirection = MediaDirection.SendRecv
            // Inside apply this is the params' own recording path, as a string; the engine's
            // recordFile field was set above.
            recordFile = path.path
            // The MessageNet direct TCP profile carries media unencrypted.
            if (activeProfile == SipProfile.MESSAGENET_DIRECT_TCP)
                mediaEncryption = MediaEncryption.None
        }
    }

    /**
     * Needs a registered account and no call. Returns the call-log id, so callers can match later
     * events to this call.
     */
    fun dial(uri: String, recordingPath: File): String {
        mainThread()
        check(started && !closed && registrationMutable.value == "registered") {
            "Registered SIP account required"
        }
        check(current == null && core.callsNb == 0) { "Call already active" }
        val address = factory.createAddress(uri) ?: error("Valid dial address required")
        // The params carry the recording path, so the native call knows its file before recording
        // is asked for.
        val call = core.inviteAddressWithParams(address, callParams(null, recordingPath))
            ?: error("Call unavailable")
        // Track the outgoing call before its native callbacks arrive.
        current = call
        return call.callLog.callId ?: error("Call identity unavailable")
    }

    fun answer(recordingPath: File) {
        mainThread()
        val call = current ?: error("Call unavailable")
        // Acting on current lets answer work on the incoming call the listener accepted; any
        // non-zero result throws.
        check(call.acceptWithParams(callParams(call, recordingPath)) == 0)
    }

    fun decline() {
        mainThread()
        val call = current ?: error("Call unavailable")
        check(call.decline(Reason.Declined) == 0)
    }

    fun hangUp() {
        mainThread()
        // The current call is cleared by the state callback, not here.
        val call = current ?: error("Call unavailable")
        // A non-zero result from terminate throws, and the call stays current.
        check(call.terminate() == 0)
    }

    fun hold() {
        mainThread()
        val call = current ?: error("Call unavailable")
        check(call.pause() == 0)
    }

    fun resume() {
        mainThread()
        val call = current ?: error("Call unavailable")
        check(call.resume() == 0)
    }

    /**
     * Muting sets both the call flag and the core microphone, then reads both back. If either did
     * not change, it throws.
     */
    fun mute(muted: Boolean) {
        mainThread()
        val call = current ?: error("Call unavailable")
        // The core microphone is shared, so muting requires exactly one call.
        check(
            started && !closed && core.callsNb == 1 &&
                call.state in setOf(Call.State.StreamsRunning, Call.State.Paused, Call.State.PausedByRemote)
        ) {
            "A connected audio call is required"
        }
        call.microphoneMuted = muted
        core.isMicEnabled = !muted
        check(call.microphoneMuted == muted && core.isMicEnabled == !muted) {
            "Native microphone mute did not change"
        }
    }

    fun microphoneMuted(): Boolean {
        mainThread()
        // Returns the call's mute flag, but first checks that it still matches the core
        // microphone; a mismatch throws.
        return (current ?: error("Call unavailable")).also {
            check(it.microphoneMuted == !core.isMicEnabled) {
                "Native microphone mute state is inconsistent"
            }
        }.microphoneMuted
    }

    fun routes(): List<AudioDevice> {
        mainThread()
        // Returns a copy, so later changes to the device list do not change the caller's list.
        return core.extendedAudioDevices.toList()
    }

    fun refreshAudioRoutes() {
        mainThread()
        core.reloadSoundDevices()
    }

    /**
     * Takes exact device ids. The output must be able to play and the input to record, and each id
     * must match exactly one entry. The route is read back from the call before it is recorded as
     * expected.
     */
    fun selectRoute(outputId: String, inputId: String): EffectiveRoute {
        mainThread()
        val call = current ?: error("Call unavailable")
        val output = routes().filter { it.id == outputId && it.hasCapability(AudioDevice.Capabilities.CapabilityPlay) }
        val input = routes().filter { it.id == inputId && it.hasCapability(AudioDevice.Capabilities.CapabilityRecord) }
        require(output.size == 1 && input.size == 1) { "Exact audio route required" }
        call.outputAudioDevice = output.single()
        call.inputAudioDevice = input.single()
        val observed = EffectiveRoute(call.outputAudioDevice?.id, call.inputAudioDevice?.id)
        check(observed.outputId == outputId && observed.inputId == inputId) { "Audio route change not effective" }
        expectedRoute = observed
        expectedRoutePointer = call.nativePointer
        return observed
    }

    /**
     * Device types other than these five map to null, so selectPlatformRoute and
     * selectedPlatformRoute never pick them.
     */
    private fun platformKind(device: AudioDevice?) = when (device?.type) {
        AudioDevice.Type.Speaker -> "speaker"
        AudioDevice.Type.Earpiece -> "earpiece"
        AudioDevice.Type.Headset, AudioDevice.Type.Headphones -> "wired"
        AudioDevice.Type.Bluetooth -> "bluetooth"
        else -> null
    }

    /**
     * Returns a kind only when the call's devices equal the expected route for this very call, can
     * still play and record, and the input fits the output. Otherwise it returns null.
     */
    fun selectedPlatformRoute(): String? {
        mainThread()
        val call = current ?: return null
        val output = call.outputAudioDevice ?: return null
        val input = call.inputAudioDevice ?: return null
        val expected = expectedRoute
        // Only report a route that was selected for this native call and is still in effect.
        if (expected == null || expectedRoutePointer != call.nativePointer ||
            output.id != expected.outputId || input.id != expected.inputId
        ) return null
        if (!output.hasCapability(AudioDevice.Capabilities.CapabilityPlay) ||
            !input.hasCapability(AudioDevice.Capabilities.CapabilityRecord)
        ) return null
        val kind = platformKind(output) ?: return null
        // The input must fit the output: Bluetooth with Bluetooth, a headset with a
        // headset, otherwise a microphone or the output device itself.
        val inputConfirmsOutput = when (kind) {
            "bluetooth" -> input.type == AudioDevice.Type.Bluetooth
            "wired" -> if (output.type == AudioDevice.Type.Headset)
                input.type == AudioDevice.Type.Headset
            else input.type == AudioDevice.Type.Microphone || input.id == output.id
            else -> input.type == AudioDevice.Type.Microphone || input.id == output.id
        }
        return if (inputConfirmsOutput) kind else null
    }

    /**
     * Resolves a route kind, and optionally an endpoint name, to concrete devices, applies them,
     * and confirms them through selectedPlatformRoute. On failure it restores the previous devices
     * and expectation.
     */
    fun selectPlatformRoute(kind: String, endpointName: String? = null): EffectiveRoute {
        mainThread()
        require(kind in setOf("speaker", "earpiece", "wired", "bluetooth"))
        val call = current ?: error("Call unavailable")
        // Routing needs a call that is neither idle nor finished.
        check(
            started && !closed && call.state !in setOf(
                Call.State.Idle,
                Call.State.End,
                Call.State.Error,
                Call.State.Released
            )
        ) {
            "Call audio route unavailable"
        }
        // Duplicate entries with the same id count once, so one endpoint listed twice is not taken
        // as two.
        val byId = core.extendedAudioDevices.distinctBy { it.id }
        val outputs = byId.filter {
            platformKind(it) == kind &&
                it.hasCapability(AudioDevice.Capabilities.CapabilityPlay)
        }
        // The Bluetooth choice is left to BluetoothSelection; a null result means no usable
        // headset and throws.
        val output = if (kind == "bluetooth") {
            val selected = BluetoothSelection.output(
                outputs.map {
                    BluetoothCandidate(
                        id = it.id,
                        name = it.deviceName,
                        canRecord = it.hasCapability(AudioDevice.Capabilities.CapabilityRecord)
                    )
                },
                endpointName
            )
            selected?.let { id -> outputs.single { it.id == id } } ?: error("Headset audio is unavailable")
        } else {
            // The name is matched without regard to case; a blank or null name skips this step.
            val named = if (endpointName.isNullOrBlank()) emptyList()
            else outputs.filter { it.deviceName.equals(endpointName, true) }
            when {
                named.size == 1 -> named.single()
                named.size > 1 -> error("Audio endpoint name is ambiguous")
                // A single playable output is used; several are ambiguous.
                outputs.size == 1 -> outputs.single()
                else -> {
                    // Accessory kinds never use the fallback: wired or Bluetooth with zero or
                    // several candidates throws.
                    check(kind == "speaker" || kind == "earpiece") {
                        "Exact accessory audio endpoint required"
                    }
                    // Built-in outputs fall back to the core's device list, only if unique.
                    core.audioDevices.filter {
                        platformKind(it) == kind &&
                            it.hasCapability(AudioDevice.Capabilities.CapabilityPlay)
                    }.distinctBy { it.id }.singleOrNull() ?: error("Built-in audio endpoint is ambiguous")
                }
            }
        }
        // An output that can also record is used as its own input.
        val input: AudioDevice = if (output.hasCapability(AudioDevice.Capabilities.CapabilityRecord))
            output
        else {
            // Pair a play-only output with an input of the matching kind: same name and
            // driver first, then the only candidate, then the only built-in microphone.
            val microphoneKinds = when (output.type) {
                AudioDevice.Type.Headset -> setOf(AudioDevice.Type.Headset)
                AudioDevice.Type.Bluetooth -> setOf(AudioDevice.Type.Bluetooth)
                else -> setOf(AudioDevice.Type.Microphone)
            }
            val microphones = byId.filter {
                it.type in microphoneKinds &&
                    it.hasCapability(AudioDevice.Capabilities.CapabilityRecord)
            }
            // For example, with two Bluetooth microphones, the one whose device and driver names
            // equal the output's is chosen. With no such unique match and two candidates,
            // accessory kinds throw.
            microphones.filter {
                it.deviceName == output.deviceName && it.driverName == output.driverName
            }.takeIf { it.size == 1 }?.single()
                ?: microphones.takeIf { it.size == 1 }?.single()
                ?: run {
                    // Only the built-in microphone may fall back to the core's plain device list.
                    check(microphoneKinds == setOf(AudioDevice.Type.Microphone)) {
                        "Exact accessory microphone required"
                    }
                    core.audioDevices.filter {
                        it.type == AudioDevice.Type.Microphone &&
                            it.hasCapability(AudioDevice.Capabilities.CapabilityRecord)
                    }.distinctBy { it.id }.singleOrNull() ?: error("Microphone endpoint is ambiguous")
                }
        }
        // The devices and expectation are saved before the change, so the catch block can put them
        // back.
        val priorOutput = call.outputAudioDevice
        val priorInput = call.inputAudioDevice
        val priorExpected = expectedRoute
        val priorExpectedPointer = expectedRoutePointer
        return try {
            call.outputAudioDevice = output
            call.inputAudioDevice = input
            val effective = EffectiveRoute(call.outputAudioDevice?.id, call.inputAudioDevice?.id)
            // Record the expectation first so selectedPlatformRoute can confirm it.
            expectedRoute = EffectiveRoute(output.id, input.id)
            expectedRoutePointer = call.nativePointer
            check(
                effective.outputId == output.id && effective.inputId == input.id &&
                    selectedPlatformRoute() == kind
            ) {
                "Native call audio route did not change"
            }
            // Only the two route errors are cleared; other errors, such as a queue-full notice,
            // stay.
            if (mutable.value.error == "Audio route required" || mutable.value.error == "Choose audio") {
                mutable.value = mutable.value.copy(error = null)
            }
            effective
        } catch (error: Exception) {
            // Restore the previous devices and expectation on failure.
            runCatching {
                // Prior devices that were null are not written back, so the new device stays in
                // place in that case.
                priorOutput?.let { call.outputAudioDevice = it }
                priorInput?.let { call.inputAudioDevice = it }
            }
            expectedRoute = priorExpected
            expectedRoutePointer = priorExpectedPointer
            throw error
        }
    }

    /**
     * Returns only types, capabilities, counts and flags, as strings, for diagnostics; no device
     * ids or names are included.
     */
    fun audioRouteDiagnostic(): Map<String, String> {
        mainThread()
        val call = current
        val output = call?.outputAudioDevice
        val input = call?.inputAudioDevice
        val outputType = output?.type?.toString() ?: "none"
        val inputType = input?.type?.toString() ?: "none"
        val outputCanPlay = (output?.hasCapability(AudioDevice.Capabilities.CapabilityPlay) == true).toString()
        val inputCanRecord = (input?.hasCapability(AudioDevice.Capabilities.CapabilityRecord) == true).toString()
        // This must be the selector's own confirmation, not optimistic intent.
        val exactlyConfirmed = selectedPlatformRoute()
        val bluetoothOutputCount = core.extendedAudioDevices.count {
            it.type == AudioDevice.Type.Bluetooth &&
                it.hasCapability(AudioDevice.Capabilities.CapabilityPlay)
        }
        val bluetoothDuplexCount = core.extendedAudioDevices.count {
            it.type == AudioDevice.Type.Bluetooth &&
                it.hasCapability(AudioDevice.Capabilities.CapabilityPlay) &&
                it.hasCapability(AudioDevice.Capabilities.CapabilityRecord)
        }
        // Each entry is type:canPlay:canRecord, sorted with duplicates removed; for example, one
        // speaker that only plays appears as Speaker:true:false.
        val deviceShapes = core.extendedAudioDevices.map {
            "${it.type}:${it.hasCapability(AudioDevice.Capabilities.CapabilityPlay)}:${it.hasCapability(AudioDevice.Capabilities.CapabilityRecord)}"
        }.distinct().sorted().joinToString(",")
        return mapOf(
            "nativeOutputType" to outputType,
            "nativeInputType" to inputType,
            "nativeOutputCanPlay" to outputCanPlay,
            "nativeInputCanRecord" to inputCanRecord,
            "nativeSelectedKind" to (exactlyConfirmed ?: "none"),
            "nativeBluetoothOutputCount" to bluetoothOutputCount.toString(),
            "nativeBluetoothDuplexCount" to bluetoothDuplexCount.toString(),
            "nativeCallPresent" to (call != null).toString(),
            "nativeDevices" to deviceShapes
        )
    }

    fun dtmf(digit: Char) {
        mainThread()
        // Only the twelve keypad symbols are accepted; any other character throws
        // IllegalArgumentException.
        require(digit in "0123456789*#")
        val call = current ?: error("Call unavailable")
        // DTMF needs running streams with audio enabled and a negotiated audio payload type,
        // because the digits travel in the media stream.
        check(
            started && !closed && call.state == Call.State.StreamsRunning &&
                call.currentParams.isAudioEnabled &&
                call.currentParams.usedAudioPayloadType != null
        ) {
            "A connected audio call is required"
        }
        check(call.sendDtmf(digit) == 0) { "Native DTMF request unavailable" }
    }

    /**
     * Needs consent, a running call, a recording path from callParams, and no recording already
     * running.
     */
    suspend fun startRecording(consent: Boolean) {
        mainThread()
        require(consent) { "Recording consent required" }
        val call = current ?: error("Call unavailable")
        check(call.state == Call.State.StreamsRunning && recordFile != null && !call.isRecording)
        call.startRecording()
        try {
            // Bound the wait so a native fault cannot leave recording stuck starting.
            withTimeout(2_000) {
                while (!call.isRecording) {
                    // If the call is replaced or ends while waiting, the wait throws instead of
                    // polling until the timeout.
                    check(current?.nativePointer == call.nativePointer &&
                        call.state !in setOf(Call.State.End, Call.State.Error, Call.State.Released)
                    ) { "Call ended before recording started" }
                    delay(25)
                }
            }
        } catch (error: Exception) {
            // On timeout or failure, recording is stopped, and the state then copies whatever the
            // native flag reports.
            call.stopRecording()
            //
            // A timeout/cancellation can race a late native activation. Reconcile
            // from the native object instead of assuming start failure wins.
            //
            mutable.value = mutable.value.copy(recording = call.isRecording)
            throw error
        }
        mutable.value = mutable.value.copy(recording = true)
    }

    suspend fun stopRecording(): File {
        mainThread()
        val call = current ?: error("Call unavailable")
        call.stopRecording()
        // If the native flag does not clear within 2 000 ms, withTimeout throws, and the recording
        // state is left unchanged.
        withTimeout(2_000) {
            while (call.isRecording) delay(25)
        }
        mutable.value = mutable.value.copy(recording = false)
        val path = recordFile ?: error("Recording file unavailable")
        // The file must exist and be longer than 44 bytes, or the call throws instead of returning
        // it.
        check(path.isFile && path.length() > 44)
        return path
    }

    /**
     * Calling close again does nothing. It throws while any call exists. After close, start and
     * enrollSip fail their closed checks.
     */
    fun close() {
        mainThread()
        if (closed) {
            return
        }
        check(core.callsNb == 0)
        // A pending registration refresh is released, so its token no longer matches anything.
        registrationRefreshOwnership.completed()
        core.removeListener(listener)
        if (started) {
            core.stop()
        }
        // Stored credentials are removed from the core, whether or not it was started.
        core.clearAllAuthInfo()
        started = false
        closed = true
        registrationMutable.value = "not_registered"
    }
}
