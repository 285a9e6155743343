// Stand-in for the Linphone SDK (org.linphone.core, Java wrapper 5.x), which no registry here serves.
// The SIP core without network: it plays the SIP server and the far end itself (registrations succeed when
// credentials exist for the account's domain; outgoing calls are answered) and calls its listeners back on the
// main looper, as the SDK does with auto-iterate. Sound devices are the built-in earpiece, speaker and microphone
// plus the accessories AudioManager reports. [Core.simulateIncomingCall] is the one entry the SDK lacks.
package org.linphone.core

import android.content.Context
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Handler
import android.os.Looper

class Core internal constructor(context: Context) {
    private val audioManager = context.getSystemService(AudioManager::class.java)
    private val main = Handler(Looper.getMainLooper())
    private val listeners = mutableListOf<CoreListenerStub>()
    private val accounts = mutableListOf<Account>()
    private val authInfos = mutableListOf<AuthInfo>()
    private val calls = mutableListOf<Call>()
    private var devices = scanDevices()
    private var started = false
    private val deviceCallback = object : AudioDeviceCallback() {
        override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>) = reloadSoundDevices()
        override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>) = reloadSoundDevices()
    }
    val config = Config()
    var isAutoIterateEnabled: Boolean = true
    var isMicEnabled: Boolean = true
    var defaultAccount: Account? = null
    private var infoDtmf = false
    private var rfc2833Dtmf = true
    private var logCollection = LogCollectionState.Disabled

    val accountList: Array<Account> get() = accounts.toTypedArray()
    val authInfoList: Array<AuthInfo> get() = authInfos.toTypedArray()
    val callsNb: Int get() = calls.size

    /** Every sound device, accessories included. */
    val extendedAudioDevices: Array<AudioDevice> get() = devices.toTypedArray()

    /** The first sound device of each type. */
    val audioDevices: Array<AudioDevice> get() = devices.distinctBy { it.type }.toTypedArray()

    fun setUseInfoForDtmf(enable: Boolean) {
        infoDtmf = enable
    }

    fun setUseRfc2833ForDtmf(enable: Boolean) {
        rfc2833Dtmf = enable
    }

    fun enableLogCollection(state: LogCollectionState) {
        logCollection = state
    }

    fun addListener(listener: CoreListenerStub) {
        listeners += listener
    }

    fun removeListener(listener: CoreListenerStub) {
        listeners -= listener
    }

    /** Returns 0; registers the accounts that ask for it. */
    fun start(): Int {
        if (started) return 0
        started = true
        running += this
        audioManager?.registerAudioDeviceCallback(deviceCallback, main)
        reloadSoundDevices()
        accounts.filter { it.params.isRegisterEnabled }.forEach(::register)
        return 0
    }

    fun stop() {
        if (!started) return
        started = false
        running -= this
        audioManager?.unregisterAudioDeviceCallback(deviceCallback)
        calls.toList().forEach { it.terminate() }
        accounts.filter { it.state != RegistrationState.None }.forEach { account ->
            account.state = RegistrationState.Cleared
            listeners.toList().forEach { it.onAccountRegistrationStateChanged(this, account, RegistrationState.Cleared, "Unregistered") }
        }
    }

    fun addAuthInfo(info: AuthInfo) {
        authInfos += info
    }

    fun clearAllAuthInfo() {
        authInfos.clear()
    }

    fun createAccountParams(): AccountParams = AccountParams()

    fun createAccount(params: AccountParams): Account = Account(this, params)

    /** Returns 0, or -1 for an account already added; a started core registers it when asked to. */
    fun addAccount(account: Account): Int {
        if (account in accounts || account.core !== this) return -1
        accounts += account
        if (defaultAccount == null) defaultAccount = account
        if (started && account.params.isRegisterEnabled) register(account)
        return 0
    }

    fun refreshRegisters() {
        if (!started) return
        accounts.filter { it.params.isRegisterEnabled }.forEach(::register)
    }

    fun createCallParams(call: Call?): CallParams? = call?.params?.copy() ?: CallParams()

    /** Starts an outgoing call; the far end answers it. Null when the core is not started. */
    fun inviteAddressWithParams(address: Address, params: CallParams): Call? {
        if (!started || address.domain == null) return null
        val call = Call(this, address, Call.Dir.Outgoing, params.copy())
        calls += call
        advance(
            call,
            Call.State.OutgoingInit,
            Call.State.OutgoingProgress,
            Call.State.Connected,
            Call.State.StreamsRunning
        )
        return call
    }

    internal fun receiveCall(number: String): Call {
        val host = defaultAccount?.params?.identityAddress?.domain ?: error("No account to receive calls")
        val call = Call(this, Address("sip", number, host, 0, TransportType.Udp), Call.Dir.Incoming, CallParams())
        calls += call
        advance(call, Call.State.IncomingReceived)
        return call
    }

    /** Rescans the sound devices and reports a changed list to the listeners. */
    fun reloadSoundDevices() {
        val scanned = scanDevices()
        if (scanned.map { it.id to it.type } == devices.map { it.id to it.type }) return
        devices = scanned
        main.post { listeners.toList().forEach { it.onAudioDevicesListUpdated(this) } }
    }

    internal fun knows(device: AudioDevice, capability: AudioDevice.Capabilities) =
        devices.any { it.id == device.id } && device.hasCapability(capability)

    internal fun builtIn(type: AudioDevice.Type): AudioDevice? = devices.firstOrNull { it.type == type }

    internal fun audioDeviceChanged(device: AudioDevice) {
        main.post { listeners.toList().forEach { it.onAudioDeviceChanged(this, device) } }
    }

    /** Moves [call] through [states] one main-looper message each; a call that is ending skips the rest. */
    internal fun advance(call: Call, vararg states: Call.State) {
        val state = states.firstOrNull() ?: return
        main.post {
            val terminal = state == Call.State.End || state == Call.State.Error || state == Call.State.Released
            if (call.ending && !terminal) return@post
            call.enter(state)
            // The SDK drops a call from the core's list when it ends, before Released.
            if (state == Call.State.End || state == Call.State.Error) calls -= call
            listeners.toList().forEach { it.onCallStateChanged(this, call, state, state.name) }
            advance(call, *states.copyOfRange(1, states.size))
        }
    }

    private fun register(account: Account) {
        val identity = account.params.identityAddress
        // The server challenges the REGISTER; it succeeds only with credentials for the account's domain.
        val authorised = identity != null && account.params.serverAddress != null &&
            authInfos.any { it.domain == null || it.domain == identity.domain }
        post(account, RegistrationState.Progress, "Registration in progress")
        if (authorised) post(account, RegistrationState.Ok, "Registration successful")
        else post(account, RegistrationState.Failed, "Unauthorized")
    }

    private fun post(account: Account, state: RegistrationState, message: String) {
        main.post {
            if (account !in accounts) return@post
            account.state = state
            listeners.toList().forEach { it.onAccountRegistrationStateChanged(this, account, state, message) }
        }
    }

    private fun scanDevices(): List<AudioDevice> {
        val builtIn = listOf(
            AudioDevice("AAudio: Earpiece", "Earpiece", "AAudio", AudioDevice.Type.Earpiece, AudioDevice.Capabilities.CapabilityPlay.mask),
            AudioDevice("AAudio: Speaker", "Speaker", "AAudio", AudioDevice.Type.Speaker, AudioDevice.Capabilities.CapabilityPlay.mask),
            AudioDevice("AAudio: Microphone", "Microphone", "AAudio", AudioDevice.Type.Microphone, AudioDevice.Capabilities.CapabilityRecord.mask)
        )
        // Accessories as AudioManager lists them; a headset's input and output entries are one device.
        val accessories = audioManager?.getDevices(AudioManager.GET_DEVICES_ALL).orEmpty().mapNotNull { info ->
            val (type, duplex) = when (info.type) {
                AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_USB_HEADSET -> AudioDevice.Type.Headset to true
                AudioDeviceInfo.TYPE_WIRED_HEADPHONES -> AudioDevice.Type.Headphones to false
                AudioDeviceInfo.TYPE_BLUETOOTH_SCO, AudioDeviceInfo.TYPE_BLE_HEADSET -> AudioDevice.Type.Bluetooth to true
                AudioDeviceInfo.TYPE_BLUETOOTH_A2DP -> AudioDevice.Type.BluetoothA2DP to false
                AudioDeviceInfo.TYPE_HEARING_AID -> AudioDevice.Type.HearingAid to false
                else -> return@mapNotNull null
            }
            val name = info.productName?.toString().orEmpty().ifBlank { type.name }
            val capabilities = if (duplex) AudioDevice.Capabilities.CapabilityAll else AudioDevice.Capabilities.CapabilityPlay
            AudioDevice("AAudio: $type: $name", name, "AAudio", type, capabilities.mask)
        }.distinctBy { it.id }
        return builtIn + accessories
    }

    companion object {
        private val running = mutableListOf<Core>()

        /**
         * Not in the SDK: plays the far end of an incoming INVITE from [number], which a real core gets from the
         * network. It reaches the most recently started core, whose default account must be registered; the new call,
         * from `sip:<number>@<account host>`, goes to IncomingReceived on the main looper.
         */
        @JvmStatic
        fun simulateIncomingCall(number: String): Call =
            running.lastOrNull()?.takeIf { it.defaultAccount?.state == RegistrationState.Ok }?.receiveCall(number)
                ?: error("No registered account to receive calls")
    }
}
