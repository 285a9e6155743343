package com.cyrodex.dialer.telephony

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.net.ConnectivityManager
import android.os.Binder
import android.os.IBinder
import android.telecom.DisconnectCause
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.telecom.CallAttributesCompat
import androidx.core.telecom.CallControlResult
import androidx.core.telecom.CallControlScope
import androidx.core.telecom.CallEndpointCompat
import androidx.core.telecom.CallsManager
import com.cyrodex.dialer.OrderedPhoneActivity
import com.cyrodex.dialer.R
import com.cyrodex.dialer.TouchFeedback
import com.cyrodex.dialer.core.AudioPreferenceOwnership
import com.cyrodex.dialer.core.AudioRouteOwnership
import com.cyrodex.dialer.core.AudioRouteRequestArbiter
import com.cyrodex.dialer.core.AvailabilityNotification
import com.cyrodex.dialer.core.AvailabilityRecovery
import com.cyrodex.dialer.core.AvailabilityRetryBudget
import com.cyrodex.dialer.core.CallAudioIntent
import com.cyrodex.dialer.core.CallAudioSession
import com.cyrodex.dialer.core.CallLifecycle
import com.cyrodex.dialer.core.CallPhase
import com.cyrodex.dialer.core.CallSession
import com.cyrodex.dialer.core.IncomingAvailability
import com.cyrodex.dialer.core.IncomingIdentity
import com.cyrodex.dialer.core.NativeAnswerGate
import com.cyrodex.dialer.core.RecordingPhase
import com.cyrodex.dialer.core.RecordingState
import com.cyrodex.dialer.core.RouteReceiptGate
import com.cyrodex.dialer.core.SipProfile
import com.cyrodex.dialer.core.cancelAvailabilityRecoveryJob
import com.cyrodex.dialer.core.runAvailabilityRecovery
import com.cyrodex.dialer.data.DatabaseProvider
import com.cyrodex.dialer.data.PhoneNumbers
import com.cyrodex.dialer.data.RecordingRow
import com.cyrodex.dialer.media.LocalRecordings
import com.cyrodex.dialer.security.SecretStore
import java.io.File
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.json.JSONObject

/**
 * Owns the SIP engine and the platform call. Activities bind to it and read [state]; every engine
 * command runs on the main thread, as the engine requires.
 */
class CallService : Service() {
    inner class LocalBinder : Binder() {
        val service: CallService get() = this@CallService
    }

    private val binder = LocalBinder()
    // A failing background step is logged rather than ending the process.
    internal val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Main.immediate + CoroutineExceptionHandler { _, error -> Log.w("CallService", error) },
    )
    internal val mutable = MutableStateFlow(RuntimeCall())
    val state: StateFlow<RuntimeCall> = mutable.asStateFlow()
    internal var engine: LinphoneEngine? = null
    internal val observers = mutableListOf<Job>()
    internal val database by lazy { DatabaseProvider.get(this) }
    internal val media by lazy { LocalRecordings(this) }
    internal val routeReceiptGate = RouteReceiptGate()
    private val routeArbiter = AudioRouteRequestArbiter(routeReceiptGate)
    internal val answerGate = NativeAnswerGate()
    internal val routesMutable = MutableStateFlow<List<CallEndpointCompat>>(emptyList())
    val routes: StateFlow<List<CallEndpointCompat>> = routesMutable.asStateFlow()
    internal val currentRouteMutable = MutableStateFlow<CallEndpointCompat?>(null)
    val currentRoute: StateFlow<CallEndpointCompat?> = currentRouteMutable.asStateFlow()
    private val headsetsMutable = MutableStateFlow<List<CallRoute>>(emptyList())
    val headsets: StateFlow<List<CallRoute>> = headsetsMutable.asStateFlow()
    private val savedHeadsetMutable = MutableStateFlow<CallRoute?>(null)
    val savedHeadset: StateFlow<CallRoute?> = savedHeadsetMutable.asStateFlow()
    private val builtInPreferenceMutable = MutableStateFlow<Int?>(null)
    val builtInPreference: StateFlow<Int?> = builtInPreferenceMutable.asStateFlow()
    internal val receiveCallsMutable = MutableStateFlow(false)
    val receiveCalls: StateFlow<Boolean> = receiveCallsMutable.asStateFlow()
    internal var rawPlatformRoutes: List<CallEndpointCompat> = emptyList()
    internal var platformRoute: CallEndpointCompat? = null
    internal var manualRouteEndpoint: CallEndpointCompat? = null
    internal var manualRouteCallId: String? = null
    internal var preferenceJob: Job? = null
    internal var fallbackJob: Job? = null
    private var preferenceGeneration = 0L
    private var preferenceAttemptCallId: String? = null
    private var preferenceAttemptGeneration = -1L
    internal var lifecycle = CallLifecycle()
    internal var control: CallControlScope? = null
    private var platformReady = CompletableDeferred<Unit>()
    private var recording: RecordingState? = null
    internal var declinedCallId: String? = null
    private var accountDomain: String? = null
    private var prepareSequence = 0L
    private var preparationStage: String? = null
    private val recoveryBudget = AvailabilityRetryBudget()
    private var recoveryJob: Job? = null
    private var availabilityOwned = false
    private var availabilityPublished: String? = null
    private lateinit var callsManager: CallsManager
    private val preferences by lazy { getSharedPreferences("phone-ui", MODE_PRIVATE) }
    private val audioPreferences by lazy { getSharedPreferences("call-audio", MODE_PRIVATE) }
    private val authorization get() = getSharedPreferences("sip-authorization", MODE_PRIVATE)
    private val headsetCallback = object : AudioDeviceCallback() {
        override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>) = publishHeadsets()
        override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>) = publishHeadsets()
    }

    override fun onCreate() {
        super.onCreate()
        callsManager = CallsManager(this).apply { registerAppWithTelecom(CallsManager.CAPABILITY_BASELINE) }
        receiveCallsMutable.value = preferences.getBoolean("receiveCalls", false)
        savedHeadsetMutable.value = audioPreferences.getString("headsetId", null)?.let {
            CallRoute(it, audioPreferences.getString("headsetName", null) ?: it)
        }
        builtInPreferenceMutable.value = audioPreferences.getInt("builtIn", 0).takeIf { audioPreferences.contains("builtIn") }
        getSystemService(AudioManager::class.java).registerAudioDeviceCallback(headsetCallback, null)
        publishHeadsets()
    }

    override fun onBind(intent: Intent?): IBinder = binder

    /** Answer and Decline of the incoming call notification arrive here. */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val callId = intent?.getStringExtra(EXTRA_CALL_ID)
        when (intent?.action) {
            ACTION_ANSWER -> scope.launch { answerIncomingCall(callId) }
            ACTION_DECLINE -> if (callId != null && engine?.state?.value?.callId == callId) {
                runCatching { decline() }
            }
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        TouchFeedback.nativeCallActive = { false }
        getSystemService(AudioManager::class.java).unregisterAudioDeviceCallback(headsetCallback)
        observers.forEach { it.cancel() }
        engine?.let { runCatching { it.close() } }
        engine = null
        scope.cancel()
        super.onDestroy()
    }

    // ---- account ----

    /**
     * Reads the saved account, starts a new engine with it (or keeps the configured one unless
     * [forceRestart]) and waits for registration; a failed registration throws, a slow one times out.
     */
    suspend fun prepareApprovedAccount(refresh: Boolean, forceRestart: Boolean): Unit = withContext(Dispatchers.Main.immediate) {
        val existing = engine
        if (!forceRestart && existing != null && existing.hasConfiguredAccount()) {
            if (refresh && existing.registration.value != "registered") existing.refreshRegistration()
            check(withTimeout(20_000) { awaitRegistrationResult(existing) } == "registered") { "Registration failed" }
            return@withContext
        }
        check(!callInProgress()) { "A call is active" }
        val sequence = ++prepareSequence
        val prepareCall = currentCoroutineContext().job
        val approvedCipherHash = authorization.getString("successfulAccountCipherHash", null)
        val enrolledCipherHash = accountCipherHash()
        val account = withContext(Dispatchers.IO) { SecretStore(this@CallService).get("sip-credentials") }?.let { bytes ->
            try {
                JSONObject(bytes.toString(Charsets.UTF_8))
            } finally {
                bytes.fill(0)
            }
        } ?: error("SIP account required")
        val server = account.getString("server")
        val created = Ref.ObjectRef<LinphoneEngine?>()
        try {
            guardedStageActivation("engine")
            val next = createEngine(created)
            try {
                next.start()
                guardedStageValidateSavedOwner(enrolledCipherHash, sequence, prepareCall, approvedCipherHash)
                guardedStageActivation("enroll")
                next.enrollSip(
                    identity = "sip:${account.getString("username")}@$server",
                    server = "sip:$server:${account.getInt("port")};transport=${account.getString("transport").lowercase()}",
                    username = account.getString("username"),
                    password = account.getString("password"),
                    profile = if (server.equals("sip.messagenet.it", true)) SipProfile.MESSAGENET_DIRECT_TCP else SipProfile.PRIVATE_PBX_TLS,
                    parallelWindowsVerified = authorization.getBoolean("replacementRiskAccepted", false),
                    authUsername = account.optString("authUsername"),
                )
                guardedStageValidateSavedOwner(enrolledCipherHash, sequence, prepareCall, approvedCipherHash)
            } catch (error: Throwable) {
                discardUnpublishedEngine(created, next)
                throw error
            }
            // Publishing replaces the previous engine and its observers.
            observers.forEach { it.cancel() }
            observers.clear()
            engine?.let { runCatching { it.close() } }
            engine = next
            accountDomain = server
            observers += scope.launch { StateWatcher(next, this@CallService).run() }
            observers += scope.launch { RegistrationWatcher(next, this@CallService).run() }
            observers += scope.launch { EventWatcher(next, this@CallService).run(this) }
            observers += scope.launch { AudioRevisionWatcher(next, this@CallService).run() }
            guardedStageActivation("register")
            check(withTimeout(20_000) { awaitRegistrationResult(next) } == "registered") { "Registration failed" }
            guardedStageValidateSavedOwner(enrolledCipherHash, sequence, prepareCall, approvedCipherHash)
            approve(enrolledCipherHash, approvedCipherHash)
        } finally {
            withContext(NonCancellable) { created.closeCreatedEngineUnlessActive(this@CallService) }
        }
    }

    /** Closes the engine; [stopAvailability] false keeps the availability notification, showing it disconnected. */
    suspend fun disconnectAccount(stopAvailability: Boolean = true): Unit = withContext(Dispatchers.Main.immediate) {
        check(!callInProgress()) { "A call is active" }
        // A preparation still running is superseded.
        prepareSequence++
        recoveryBudget.invalidate()
        cancelAvailabilityRecoveryJob({ recoveryJob }, { recoveryJob = null })
        observers.forEach { it.cancel() }
        observers.clear()
        val closing = engine
        engine = null
        closing?.close()
        mutable.value = mutable.value.copy(registration = "not_registered")
        if (stopAvailability) removeForegroundNotification() else refreshAvailabilityNotification()
    }

    /** Lowercase hex SHA-256 of the stored account ciphertext, or null without one. */
    internal suspend fun accountCipherHash(): String? = withContext(Dispatchers.IO) {
        File(noBackupFilesDir, "device-secrets/sip-credentials").takeIf(File::isFile)?.let { file ->
            MessageDigest.getInstance("SHA-256").digest(file.readBytes()).joinToString("") { "%02x".format(it) }
        }
    }

    /** Throws unless this preparation is still the latest and the saved account and its approval are unchanged. */
    internal suspend fun validateSavedOwner(enrolledCipherHash: String?, expectedSequence: Long, prepareCall: Job, approvedCipherHash: String?) {
        if (!prepareCall.isActive || expectedSequence != prepareSequence) {
            throw CancellationException("Account preparation superseded at $preparationStage")
        }
        check(accountCipherHash() == enrolledCipherHash) { "Account changed" }
        check(authorization.getString("successfulAccountCipherHash", null) == approvedCipherHash) { "Account approval changed" }
    }

    internal suspend fun activationStage(stage: String) {
        currentCoroutineContext().ensureActive()
        preparationStage = stage
    }

    /** The first registration of a newly saved account approves it, and availability is adopted unless opted out. */
    private fun approve(enrolledCipherHash: String?, approvedCipherHash: String?) {
        if (enrolledCipherHash == null || enrolledCipherHash == approvedCipherHash) return
        authorization.edit().putString("successfulAccountCipherHash", enrolledCipherHash).commit()
        if (IncomingAvailability.mayAutoEnable(
                authorization.getBoolean("replacementRiskAccepted", false),
                notificationsAllowed(),
                preferences.getBoolean("receiveCallsExplicitOptOut", false),
            ) && adoptApprovedAvailability(preferences)
        ) {
            receiveCallsMutable.value = true
            refreshAvailabilityNotification()
        }
    }

    // ---- calls ----

    suspend fun dial(number: String): Unit = withContext(Dispatchers.Main.immediate) {
        val native = engine ?: error("Registered SIP account required")
        check(!callInProgress()) { "Call already active" }
        val name = IncomingIdentity.contactName(ContactLookup(canonical(number), this@CallService).run().map { it.name })
        val path = MediaPathProvider(this@CallService).run()
        val platformLifecycle = CallLifecycle()
        lifecycle = platformLifecycle
        val callId = native.dial("sip:$number@$accountDomain", path)
        platformLifecycle.nativeIdentity(callId)
        mutable.value = RuntimeCall(registration = mutable.value.registration, phase = "connecting", number = number, callId = callId, callerName = name)
        updateCallActive()
        awaitPlatformReady(startPlatformCall(IncomingIdentity.label(number, name), number, false, platformLifecycle, scope))
    }

    /** A ringing native call: caller name from contacts, then the platform call and its notification. */
    internal suspend fun incomingCall(value: PhoneState, callScope: CoroutineScope) {
        val id = value.callId ?: return
        val number = value.remoteNumber.orEmpty()
        val platformLifecycle = CallLifecycle().also { it.nativeIdentity(id) }
        lifecycle = platformLifecycle
        mutable.value = RuntimeCall(registration = mutable.value.registration, phase = "incoming", number = number, callId = id)
        updateCallActive()
        val name = IncomingIdentity.contactName(ContactLookup(canonical(number), this).run().map { it.name })
        if (lifecycle !== platformLifecycle) return
        mutable.value = mutable.value.copy(callerName = name)
        startPlatformCall(IncomingIdentity.label(number, name), number, true, platformLifecycle, callScope)
    }

    private fun startPlatformCall(label: String, number: String, incoming: Boolean, platformLifecycle: CallLifecycle, callScope: CoroutineScope) =
        CompletableDeferred<Unit>().also { ready ->
            platformReady = ready
            callScope.launch { callsManager.addPlatformCall(label, number, incoming, ready, this@CallService, platformLifecycle) }
        }

    suspend fun answer(): Unit = withContext(Dispatchers.Main.immediate) {
        val platformLifecycle = lifecycle
        awaitPlatformReady(platformReady)
        acceptPlatformCall(platformLifecycle)
        control?.answer(CallAttributesCompat.CALL_TYPE_AUDIO_CALL)
    }

    /** Answers once per incoming call, whether the request comes from the app or the platform. */
    internal suspend fun acceptNativeAnswer(engine: LinphoneEngine, nativeId: String) {
        val current = engine.state.value
        if (!answerGate.begin(nativeId, current.callId, current.phase)) return
        try {
            engine.answer(MediaPathProvider(this).run())
        } catch (error: Exception) {
            answerGate.failed(nativeId)
            throw error
        }
    }

    fun decline() {
        val native = engine ?: error("Call unavailable")
        check(native.state.value.phase == "incoming") { "Call unavailable" }
        declinedCallId = native.state.value.callId
        native.decline()
    }

    suspend fun hangUp(): Unit = withContext(Dispatchers.Main.immediate) {
        val native = engine ?: error("Call unavailable")
        if (native.state.value.phase == "incoming") decline() else native.hangUp()
    }

    /** Toggles the microphone of the connected or held call. */
    suspend fun mute(): Unit = withContext(Dispatchers.Main.immediate) {
        val native = engine ?: error("Call unavailable")
        val muted = !native.microphoneMuted()
        native.mute(muted)
        mutable.value = mutable.value.copy(muted = muted)
    }

    suspend fun dtmf(digit: Char): Unit = withContext(Dispatchers.Main.immediate) {
        (engine ?: error("Call unavailable")).dtmf(digit)
    }

    /** Starts the call's one recording; a second start in the same call is refused. */
    suspend fun record(consent: Boolean): Unit = withContext(Dispatchers.Main.immediate) {
        val native = engine ?: error("Call unavailable")
        val callId = native.state.value.callId ?: error("Call unavailable")
        // The engine's phases are CallPhase's names; "held" has none and cannot record.
        val call = CallSession(callId, CallPhase.valueOf(native.state.value.phase.uppercase()), false)
        val started = (recording?.takeIf { it.callId == callId } ?: RecordingState(callId))
            .start(call, consent, native.recordFile?.path.orEmpty())
        native.startRecording(consent)
        recording = started
    }

    /** The finished recording becomes a local RecordingRow of the current call. */
    suspend fun stopRecording(): Unit = withContext(Dispatchers.Main.immediate) {
        val native = engine ?: error("Call unavailable")
        val callId = native.state.value.callId ?: error("Call unavailable")
        native.stopRecording()
        saveRecording(callId)
    }

    /** Finalizes the call's active recording, on Stop or when the call ends, and saves its row. */
    internal suspend fun saveRecording(callId: String) {
        val active = recording?.takeIf { it.callId == callId && it.phase == RecordingPhase.ACTIVE } ?: return
        val file = File(active.privatePath!!)
        val sha256 = withContext(Dispatchers.IO) { media.sha256(file) }
        // Recording needs consent, and the native recorder mixes both voices of the call.
        val done = active.finalized(file.length(), bothDirectionsVerified = true)
        recording = done
        database.dao().putRecording(
            RecordingRow(UUID.randomUUID().toString(), callId, file.name, sha256, done.bytes, done.phase.name.lowercase(), true, true),
        )
    }

    /** True while a call is active; the touch sounds read the same answer. */
    fun updateCallActive(): Boolean = callInProgress().also { active -> TouchFeedback.nativeCallActive = { active } }

    internal fun callInProgress(): Boolean =
        IncomingAvailability.active(mutable.value.phase) || IncomingAvailability.active(engine?.state?.value?.phase ?: "idle")

    internal fun ownsNative(lifecycle: CallLifecycle): Boolean =
        this.lifecycle === lifecycle && !lifecycle.released && lifecycle.nativeId != null &&
            lifecycle.nativeId == engine?.state?.value?.callId

    internal fun addPlatformCallOwnsNative(lifecycle: CallLifecycle): Boolean =
        ownsNative(lifecycle) && IncomingAvailability.active(engine?.state?.value?.phase ?: "idle")

    internal fun canonical(number: String) = runCatching { PhoneNumbers.normalize(number, "IT") }.getOrDefault(number)

    internal fun platformAnswerBlock(lifecycle: CallLifecycle): suspend (Int) -> Unit = { acceptPlatformCall(lifecycle) }

    internal fun platformDisconnectBlock(lifecycle: CallLifecycle): suspend (DisconnectCause) -> Unit = { onPlatformDisconnect(it, lifecycle) }

    internal fun platformActiveBlock(lifecycle: CallLifecycle): suspend () -> Unit = { runPlatformCallOnMain(this, lifecycle) }

    internal fun platformInactiveBlock(lifecycle: CallLifecycle): suspend () -> Unit = { runPlatformHoldOnMain(this, lifecycle) }

    /** A call leaving incoming shows the ongoing notification; a connected outgoing call becomes active on the platform. */
    internal fun callProgressed(previous: String, phase: String, incoming: Boolean) {
        if (previous == "incoming" && lifecycle.platformAdded && !lifecycle.ended) foreground(false)
        if (phase == "connected" && !incoming) control?.let { scope.launch { it.setActive() } }
        if (CallAudioSession.canSwitch(phase)) {
            applyPreferredHeadphones()
            scope.launch { reconcileAudioRoute() }
        }
    }

    /** Ends the platform call of a finished native call and restores the idle notification state. */
    internal suspend fun finishPlatformCall(platformLifecycle: CallLifecycle, result: String) {
        if (platformLifecycle.released) return
        val ownedControl = control.takeIf { lifecycle === platformLifecycle }
        if (lifecycle === platformLifecycle) control = null
        platformLifecycle.release()
        val cause = when (result) {
            "declined" -> DisconnectCause.REJECTED
            "missed" -> DisconnectCause.MISSED
            "failed" -> DisconnectCause.ERROR
            else -> DisconnectCause.LOCAL
        }
        runCatching { ownedControl?.disconnect(DisconnectCause(cause)) }
        rawPlatformRoutes = emptyList()
        platformRoute = null
        publishAvailableRoutes()
        currentRouteMutable.value = null
        if (!callInProgress()) {
            if (receiveCallsMutable.value) restoreAvailability() else removeForegroundNotification()
        }
    }

    // ---- notifications ----

    internal fun foreground(incoming: Boolean) {
        val call = mutable.value
        val builder = NotificationCompat.Builder(this, channel(CALL_CHANNEL, "Calls", NotificationManager.IMPORTANCE_HIGH))
            .setSmallIcon(R.drawable.cyrodex_official_r)
            .setContentTitle(IncomingIdentity.label(call.number, call.callerName))
            .setContentText(if (incoming) "Incoming call" else "Call in progress")
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setOngoing(true)
            .setContentIntent(openPhone())
        if (incoming) {
            builder.setFullScreenIntent(openPhone(incoming = true), true)
                .addAction(0, "Decline", callAction(ACTION_DECLINE, call.callId, 2))
                .addAction(0, "Answer", callAction(ACTION_ANSWER, call.callId, 1))
        }
        promote(builder.build())
        availabilityOwned = false
        lifecycle.foregroundStarted()
    }

    // The full-screen intent carries "incoming" under a request code of its own, so the phone screen skips its intro.
    private fun openPhone(incoming: Boolean = false) = PendingIntent.getActivity(
        this, if (incoming) 3 else 0,
        Intent(this, OrderedPhoneActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).apply { if (incoming) putExtra("incoming", true) },
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )

    private fun callAction(action: String, callId: String?, request: Int) = PendingIntent.getService(
        this, request, Intent(this, CallService::class.java).setAction(action).putExtra(EXTRA_CALL_ID, callId),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )

    private fun channel(id: String, name: String, importance: Int): String {
        val manager = getSystemService(NotificationManager::class.java)
        if (manager.getNotificationChannel(id) == null) manager.createNotificationChannel(NotificationChannel(id, name, importance))
        return id
    }

    // Started as well as bound, so the service outlives the screen while it is foreground.
    private fun promote(notification: Notification) {
        startService(Intent(this, CallService::class.java))
        startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL)
    }

    internal fun removeForegroundNotification() {
        stopForeground(STOP_FOREGROUND_REMOVE)
        availabilityOwned = false
        availabilityPublished = null
    }

    internal fun restoreAvailability() {
        availabilityOwned = false
        refreshAvailabilityNotification()
    }

    /** Publishes the availability notification while receiving calls, when its registration text changed. */
    internal fun refreshAvailabilityNotification() {
        val registration = mutable.value.registration
        if (!AvailabilityNotification.shouldPublish(
                availabilityOwned, availabilityPublished, registration, receiveCallsMutable.value,
                mutable.value.phase, engine?.state?.value?.phase,
            )
        ) return
        val manager = getSystemService(NotificationManager::class.java)
        // A legacy channel the user turned off stays in use, so the notification stays hidden.
        val channel = AvailabilityNotification.channel(
            manager.getNotificationChannel(AvailabilityNotification.LEGACY_CHANNEL)?.importance,
            manager.getNotificationChannel(AvailabilityNotification.QUIET_CHANNEL)?.importance,
        )
        val notification = NotificationCompat.Builder(this, channel(channel, "Receiving calls", NotificationManager.IMPORTANCE_LOW))
            .setSmallIcon(R.drawable.cyrodex_official_r)
            .setContentTitle(if (registration == "registered") "Receiving calls" else "Not connected · Receiving calls")
            .setOngoing(true)
            .setSilent(true)
            .setContentIntent(openPhone())
            .build()
        promote(notification)
        availabilityOwned = true
        availabilityPublished = registration
    }

    private fun notificationsAllowed() = NotificationManagerCompat.from(this).areNotificationsEnabled()

    // ---- receive calls ----

    /** Turns incoming availability on (registering the account) or off; refused during a call. */
    suspend fun setReceiveCalls(enabled: Boolean): Unit = withContext(Dispatchers.Main.immediate) {
        check(IncomingAvailability.mayChange(mutable.value.phase, engine?.state?.value?.phase)) { "A call is active" }
        if (enabled) {
            check(adoptApprovedAvailability(preferences) && preferences.edit().putBoolean("receiveCallsExplicitOptOut", false).commit())
        } else {
            check(preferences.edit().putBoolean("receiveCalls", false).putBoolean("receiveCallsExplicitOptOut", true).commit())
        }
        receiveCallsMutable.value = enabled
        if (!enabled) {
            recoveryBudget.invalidate()
            cancelAvailabilityRecoveryJob({ recoveryJob }, { recoveryJob = null })
            if (!callInProgress()) removeForegroundNotification()
            return@withContext
        }
        restoreAvailability()
        if (mutable.value.registration != "registered") {
            try {
                prepareApprovedAccount(refresh = true, forceRestart = false)
            } catch (_: TimeoutCancellationException) {
                availabilityFailed()
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                availabilityFailed()
            }
        }
        state.first { ReceiveCallsMatcher()(it) }
    }

    private fun availabilityFailed() {
        mutable.value = mutable.value.copy(error = "Incoming call availability could not connect")
        scheduleRegistrationRecovery()
    }

    internal fun resetRecoveryBudget() = recoveryBudget.reset()

    /** Retries registration with growing delays while availability is on and the account is still approved. */
    internal fun scheduleRegistrationRecovery() {
        val owner = engine ?: return
        if (recoveryJob?.isActive == true) return
        val generation = recoveryBudget.generation
        if (!scheduleRegistrationRecoveryAllowed(owner, generation)) return
        val refreshToken = Ref.ObjectRef<Long>()
        recoveryJob = scope.launch {
            runAvailabilityRecovery(
                budget = recoveryBudget,
                generation = generation,
                allowed = RecoveryAllowedCheck(this@CallService, owner, generation)::invoke,
                authority = RecoveryAccountCheck(this@CallService)::invoke,
                sleep = RecoveryDelay()::invoke,
                refreshAndAwait = RegistrationRefreshTimeout(refreshToken, owner)::invoke,
                timedOut = { owner.registrationRefreshTimedOut(refreshToken.element) },
                registered = { owner.registration.value == "registered" },
                failed = {},
                abandoned = { owner.recoverAbandonedRegistrationRefresh(refreshToken.element) },
            )
        }
    }

    internal fun scheduleRegistrationRecoveryAllowed(owner: LinphoneEngine, generation: Long): Boolean =
        engine === owner && AvailabilityRecovery.mayRetry(
            enabled = receiveCallsMutable.value,
            optOut = preferences.getBoolean("receiveCallsExplicitOptOut", false),
            approved = authorization.getBoolean("replacementRiskAccepted", false),
            notificationsAllowed = notificationsAllowed(),
            networkAvailable = getSystemService(ConnectivityManager::class.java).activeNetwork != null,
            uiPhase = mutable.value.phase,
            nativePhase = owner.state.value.phase,
            registration = owner.registration.value,
            startGeneration = generation,
            currentGeneration = recoveryBudget.generation,
        )

    // ---- audio ----

    internal fun routeKind(route: CallEndpointCompat): String? = when (route.type) {
        CallEndpointCompat.TYPE_SPEAKER -> "speaker"
        CallEndpointCompat.TYPE_EARPIECE -> "earpiece"
        CallEndpointCompat.TYPE_WIRED_HEADSET -> "wired"
        CallEndpointCompat.TYPE_BLUETOOTH -> "bluetooth"
        else -> null
    }

    internal fun publishAvailableRoutes() {
        routesMutable.value = rawPlatformRoutes.filter { routeKind(it) != null }
    }

    private fun publishHeadsets() {
        headsetsMutable.value = getSystemService(AudioManager::class.java).getDevices(AudioManager.GET_DEVICES_OUTPUTS)
            .filter { it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO || it.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP || it.type == AudioDeviceInfo.TYPE_BLE_HEADSET }
            .map { CallRoute(it.address.ifBlank { it.productName?.toString().orEmpty() }, it.productName?.toString().orEmpty()) }
            .distinctBy { it.id }
    }

    private fun ownership(context: RouteReceiptGate.Context) = AudioRouteOwnership { routeReceiptGate.isCurrent(context) }

    /** The user's choice of endpoint for the current call. */
    suspend fun route(endpoint: CallEndpointCompat): Unit = withContext(Dispatchers.Main.immediate) {
        val callId = engine?.state?.value?.callId ?: error("Call unavailable")
        val context = routeArbiter.beginExplicit(endpoint.identifier.toString(), callId) ?: error("Call unavailable")
        val origin = ownership(context)
        try {
            routeInternal(endpoint, context, origin)
            origin.commit {
                manualRouteCallId = callId
                manualRouteEndpoint = endpoint
            }
        } finally {
            routeArbiter.finish(context)
        }
        routeReconcileIfCurrent(origin, this@CallService)
    }

    /** Saves the headphones for calls; a call in progress moves to them once they are offered. */
    suspend fun useHeadphones(route: CallRoute): Unit = withContext(Dispatchers.Main.immediate) {
        check(audioPreferences.edit().putString("headsetId", route.id).putString("headsetName", route.name).commit())
        savedHeadsetMutable.value = route
        preferenceGeneration++
        applyPreferredHeadphones()
    }

    /** Saves the built-in endpoint type (earpiece or speaker) that calls start on. */
    suspend fun preferBuiltIn(type: Int): Unit = withContext(Dispatchers.Main.immediate) {
        require(type == CallEndpointCompat.TYPE_EARPIECE || type == CallEndpointCompat.TYPE_SPEAKER)
        check(audioPreferences.edit().putInt("builtIn", type).commit())
        builtInPreferenceMutable.value = type
        preferenceGeneration++
        applyPreferredHeadphones()
    }

    /** Moves a live call once to the saved headphones when offered, or else to the saved built-in endpoint. */
    internal fun applyPreferredHeadphones() {
        val callId = engine?.state?.value?.callId ?: return
        if (!CallAudioSession.canSwitch(engine?.state?.value?.phase ?: "idle")) return
        val headset = savedHeadsetMutable.value?.let { saved ->
            rawPlatformRoutes.firstOrNull { it.type == CallEndpointCompat.TYPE_BLUETOOTH && it.name.toString().equals(saved.name, true) }
        }
        val target = headset ?: builtInPreferenceMutable.value?.let { type -> rawPlatformRoutes.singleOrNull { it.type == type } } ?: return
        if (!AudioPreferenceOwnership.mayAttempt(callId, manualRouteCallId, preferenceAttemptCallId, preferenceGeneration, preferenceAttemptGeneration)) return
        val context = routeArbiter.beginExplicit(target.identifier.toString(), callId) ?: return
        preferenceAttemptCallId = callId
        preferenceAttemptGeneration = preferenceGeneration
        val origin = ownership(context)
        // The applied preference counts as this call's choice, so it is neither repeated nor undone.
        preferenceJob = scope.launch {
            try {
                applyPreferredHeadphonesRoute(origin, target, context, callId)
            } finally {
                routeArbiter.finish(context)
            }
        }
    }

    internal fun requestEarpieceFallback() {
        val callId = engine?.state?.value?.callId ?: return
        val context = routeArbiter.beginExplicit("earpiece", callId) ?: return
        fallbackJob?.cancel()
        fallbackJob = scope.launch {
            try {
                requestEarpieceFallback(ownership(context), this@CallService, context)
            } finally {
                routeArbiter.finish(context)
            }
        }
    }

    /** Reasserts the chosen (or platform) endpoint after the native route drifted from it. */
    internal suspend fun reconcileAudioRoute() {
        val native = engine ?: return
        val callId = native.state.value.callId
        val desired = manualRouteEndpoint?.takeIf { manualRouteCallId == callId } ?: platformRoute
        val action = CallAudioIntent.decide(
            desiredCallId = callId,
            currentCallId = mutable.value.callId,
            phase = native.state.value.phase,
            desiredEndpointId = desired?.identifier?.toString(),
            observedEndpointId = currentRouteMutable.value?.identifier?.toString(),
            desiredAvailable = desired != null && rawPlatformRoutes.any { it.identifier == desired.identifier },
            desiredBluetooth = desired?.type == CallEndpointCompat.TYPE_BLUETOOTH,
            reassertActive = routeArbiter.hasPending(),
            fallbackActive = fallbackJob?.isActive == true,
        )
        when (action) {
            CallAudioIntent.Action.REASSERT -> {
                val target = desired ?: return
                val context = routeArbiter.beginExplicit(target.identifier.toString(), callId) ?: return
                try {
                    restoreChosenRouteIfNeeded(ownership(context), this, target, context)
                } finally {
                    routeArbiter.finish(context)
                }
            }
            CallAudioIntent.Action.FALLBACK -> requestEarpieceFallback()
            CallAudioIntent.Action.UNAVAILABLE -> {
                currentRouteMutable.value = null
                mutable.value = mutable.value.copy(prompt = "Choose audio")
            }
            else -> Unit
        }
    }

    /** Throws when the call changed or the platform no longer offers the endpoint. */
    internal fun ensureAudioRouteCurrent(endpoint: CallEndpointCompat, callId: String) {
        val current = engine?.state?.value
        check(current?.callId == callId && CallAudioSession.canSwitch(current.phase)) { "Audio request changed" }
        check(control == null || rawPlatformRoutes.any { it.identifier == endpoint.identifier }) { "Audio route unavailable" }
    }

    /** Asks the platform for the endpoint, then selects the matching native route; stages leave receipts. */
    internal suspend fun routeInternal(endpoint: CallEndpointCompat, context: RouteReceiptGate.Context, origin: AudioRouteOwnership) {
        origin.requireCurrent()
        val callId = context.callId ?: error("Call unavailable")
        val native = engine ?: error("Call unavailable")
        val kind = routeKind(endpoint) ?: error("Audio route unavailable")
        ensureAudioRouteCurrent(endpoint, callId)
        routeReceipt(context, "requested", endpoint)
        try {
            val result = routeInternalResult(control, endpoint)
            check(result == null || result is CallControlResult.Success) { "Audio route unavailable" }
            routeReceipt(context, "native_attempt", endpoint)
            reconcileAudioRouteRetry(origin, this, endpoint, callId, native, kind)
            origin.commit {
                currentRouteMutable.value = endpoint
                mutable.value = mutable.value.copy(prompt = null)
            }
            routeReceipt(context, "completed", endpoint)
        } catch (error: Exception) {
            if (error !is CancellationException) routeReceipt(context, "failed", endpoint)
            throw error
        }
    }

    private fun routeReceipt(context: RouteReceiptGate.Context, stage: String, endpoint: CallEndpointCompat) {
        val token = routeReceiptGate.stage(context, stage) ?: return
        val snapshot = JSONObject(engine?.audioRouteDiagnostic() ?: emptyMap<String, String>())
            .put("stage", stage)
            .put("endpointType", endpoint.type)
        writeRouteDiagnostic(this, token, snapshot)
    }

    companion object {
        const val ACTION_ANSWER = "com.cyrodex.dialer.action.ANSWER"
        const val ACTION_DECLINE = "com.cyrodex.dialer.action.DECLINE"
        const val EXTRA_CALL_ID = "callId"
        const val CALL_CHANNEL = "calls"
        const val NOTIFICATION_ID = 1
    }
}
