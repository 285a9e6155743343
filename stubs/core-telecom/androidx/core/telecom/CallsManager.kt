// Stand-in for androidx.core:core-telecom (androidx.core.telecom), which no registry here serves.
// Plays the platform's Telecom side in-process: addCall runs the app's block in a call scope that lives until the
// call is disconnected; the audio endpoints are the earpiece and speaker plus the wired and Bluetooth outputs
// AudioManager reports. [platformCalls] and [PlatformCall] are not in the library: they are the platform's side
// (the system UI, a watch, a car) acting on a call.
package androidx.core.telecom

import android.content.Context
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import android.telecom.DisconnectCause
import java.util.UUID
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class CallsManager(context: Context) {
    private val context = context.applicationContext
    private var capabilities = CAPABILITY_BASELINE

    fun registerAppWithTelecom(capabilities: Int) {
        this.capabilities = capabilities
    }

    /** Adds a call to the platform and suspends until it is disconnected (by the app or the platform). */
    suspend fun addCall(
        callAttributes: CallAttributesCompat,
        onAnswer: suspend (callType: Int) -> Unit,
        onDisconnect: suspend (disconnectCause: DisconnectCause) -> Unit,
        onSetActive: suspend () -> Unit,
        onSetInactive: suspend () -> Unit,
        block: suspend CallControlScope.() -> Unit
    ) {
        val parent = currentCoroutineContext()
        val session = CallSession(context, callAttributes, parent + Job(parent[Job]))
        val call = PlatformCall(session, onAnswer, onDisconnect, onSetActive, onSetInactive)
        calls.update { it + call }
        try {
            session.block()
            session.coroutineContext[Job]!!.join()
        } catch (error: Throwable) {
            session.end()
            throw error
        } finally {
            session.release()
            calls.update { it - call }
        }
    }

    companion object {
        const val CAPABILITY_BASELINE = 1
        const val CAPABILITY_SUPPORTS_VIDEO_CALLING = 2
        const val CAPABILITY_SUPPORTS_CALL_STREAMING = 4

        private val calls = MutableStateFlow(emptyList<PlatformCall>())

        /** Not in the library: the platform's view of the calls added and not yet disconnected, oldest first. */
        val platformCalls: StateFlow<List<PlatformCall>> = calls.asStateFlow()
    }
}

/**
 * Not in the library: the platform's side of one added call. Each action runs the app's matching callback in the
 * call's scope (on the dispatcher addCall was called on), as Telecom would on a user's action elsewhere.
 */
class PlatformCall internal constructor(
    private val session: CallSession,
    private val onAnswer: suspend (callType: Int) -> Unit,
    private val onDisconnect: suspend (disconnectCause: DisconnectCause) -> Unit,
    private val onSetActive: suspend () -> Unit,
    private val onSetInactive: suspend () -> Unit
) {
    val attributes: CallAttributesCompat get() = session.attributes
    val callId: ParcelUuid get() = session.getCallId()

    /** Whether the platform holds the call active (answered or set active, not on hold). */
    val isActive: Boolean get() = session.active

    /** The endpoint audio is routed to. */
    val currentEndpoint: CallEndpointCompat get() = session.current.value

    /** The user answers the incoming call elsewhere (a watch, the car, the system UI). */
    fun answer(callType: Int = CallAttributesCompat.CALL_TYPE_AUDIO_CALL) = transact {
        check(session.attributes.direction == CallAttributesCompat.DIRECTION_INCOMING && !session.answered)
        onAnswer(callType)
        session.answered = true
        session.active = true
    }

    /** The platform puts the call on hold (for example for another call). */
    fun hold() = transact {
        check(session.attributes.callCapabilities and CallAttributesCompat.SUPPORTS_SET_INACTIVE != 0)
        onSetInactive()
        session.active = false
    }

    /** The platform takes the call off hold. */
    fun unhold() = transact {
        onSetActive()
        session.active = true
    }

    /** The platform ends the call (rejected or hung up elsewhere); the call scope ends after the callback. */
    fun disconnect(cause: DisconnectCause = DisconnectCause(DisconnectCause.REMOTE)) = transact {
        try {
            onDisconnect(cause)
        } finally {
            session.end()
        }
    }

    /** The platform mutes or unmutes the call's microphone (reaches the app through isMuted). */
    fun mute(muted: Boolean) {
        session.muted.value = muted
    }

    // A refused or failed request leaves the call as it was, as a failed Telecom transaction does.
    private fun transact(action: suspend () -> Unit) {
        if (session.ended) return
        session.launch {
            try {
                action()
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (_: Exception) {
            }
        }
    }
}

internal class CallSession(
    context: Context,
    val attributes: CallAttributesCompat,
    override val coroutineContext: CoroutineContext
) : CallControlScope {
    private val audioManager = context.getSystemService(AudioManager::class.java)
    private val id = ParcelUuid(UUID.randomUUID())
    private val main = Handler(Looper.getMainLooper())
    private val devices = object : AudioDeviceCallback() {
        override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>) = refresh()
        override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>) = refresh()
    }
    private val available = MutableStateFlow(endpoints())
    val current = MutableStateFlow(preferred(available.value))
    val muted = MutableStateFlow(audioManager?.isMicrophoneMute == true)
    var active = false
    var answered = false
    var ended = false
        private set

    override val availableEndpoints = available.asStateFlow()
    override val currentCallEndpoint = current.asStateFlow()
    override val isMuted = muted.asStateFlow()

    init {
        audioManager?.registerAudioDeviceCallback(devices, main)
    }

    override fun getCallId() = id

    override suspend fun setActive() = request {
        active = true
    }

    override suspend fun setInactive() = request {
        check(attributes.callCapabilities and CallAttributesCompat.SUPPORTS_SET_INACTIVE != 0)
        active = false
    }

    override suspend fun answer(callType: Int) = request {
        check(attributes.direction == CallAttributesCompat.DIRECTION_INCOMING && !answered)
        answered = true
        active = true
    }

    override suspend fun disconnect(disconnectCause: DisconnectCause) = request {
        end()
    }

    /** Moves the call's audio to [endpoint] if the platform offers it now. */
    override suspend fun requestEndpointChange(endpoint: CallEndpointCompat) = request {
        current.value = available.value.single { it.identifier == endpoint.identifier }
    }

    fun end() {
        ended = true
        coroutineContext[Job]!!.cancel()
    }

    fun release() {
        audioManager?.unregisterAudioDeviceCallback(devices)
    }

    private inline fun request(change: () -> Unit): CallControlResult {
        if (ended) return CallControlResult.Error(CallException.ERROR_UNKNOWN)
        return try {
            change()
            CallControlResult.Success()
        } catch (_: IllegalStateException) {
            CallControlResult.Error(CallException.ERROR_UNKNOWN)
        } catch (_: NoSuchElementException) {
            CallControlResult.Error(CallException.ERROR_UNKNOWN)
        }
    }

    private fun refresh() {
        val list = endpoints()
        available.value = list
        // Audio leaves an endpoint that went away for the platform's preferred one.
        if (list.none { it.identifier == current.value.identifier }) current.value = preferred(list)
    }

    private fun endpoints(): List<CallEndpointCompat> {
        val accessories = audioManager?.getDevices(AudioManager.GET_DEVICES_OUTPUTS).orEmpty().mapNotNull { info ->
            val type = when (info.type) {
                AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_WIRED_HEADPHONES, AudioDeviceInfo.TYPE_USB_HEADSET ->
                    CallEndpointCompat.TYPE_WIRED_HEADSET
                AudioDeviceInfo.TYPE_BLUETOOTH_SCO, AudioDeviceInfo.TYPE_BLE_HEADSET -> CallEndpointCompat.TYPE_BLUETOOTH
                else -> return@mapNotNull null
            }
            endpoint(info.productName?.toString().orEmpty().ifBlank {
                if (type == CallEndpointCompat.TYPE_BLUETOOTH) "Bluetooth" else "Wired headset"
            }, type)
        }
        return (listOf(endpoint("Earpiece", CallEndpointCompat.TYPE_EARPIECE), endpoint("Speaker", CallEndpointCompat.TYPE_SPEAKER)) +
            accessories).distinctBy { it.identifier }
    }

    // The identifier stays the same for the same endpoint across list updates.
    private fun endpoint(name: String, type: Int) =
        CallEndpointCompat(name, type, ParcelUuid(UUID.nameUUIDFromBytes("$type:$name".toByteArray())))

    // As the platform does: a Bluetooth headset first, then a wired one, else the earpiece.
    private fun preferred(list: List<CallEndpointCompat>) =
        list.firstOrNull { it.type == CallEndpointCompat.TYPE_BLUETOOTH }
            ?: list.firstOrNull { it.type == CallEndpointCompat.TYPE_WIRED_HEADSET }
            ?: list.first { it.type == CallEndpointCompat.TYPE_EARPIECE }
}
