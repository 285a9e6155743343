/*
 * Hosts the whole phone UI in one Compose tree and keeps every piece of screen state as Compose
 * state on the activity, so composables, companion helpers and the top-level routines it calls all
 * read and write the same holders. CallService is bound in onCreate and published through the
 * observable service property; PhoneContent collects its call state, falling back to a default
 * RuntimeCall until the binding connects, and chooses between the incoming-call screen and a
 * Scaffold whose tabs show the keypad or the running call, contacts, history and settings.
 * LaunchedEffects keyed on the call phase, call id, visibility and account state pass the holders
 * to start-up and per-call routines. Call actions run through guarded and audio changes through
 * audioRequest, which share one OwnedAudioRequestLock.
 */
package com.cyrodex.dialer

import android.Manifest
import android.animation.ValueAnimator
import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.SystemClock
import android.provider.Settings
import android.view.View
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.app.NotificationManagerCompat
import androidx.core.telecom.CallEndpointCompat
import com.cyrodex.dialer.core.ColdLaunchGate
import com.cyrodex.dialer.core.IncomingAvailability
import com.cyrodex.dialer.core.LaunchIntro
import com.cyrodex.dialer.core.OwnedAudioRequestLock
import com.cyrodex.dialer.core.RecordingPulse
import com.cyrodex.dialer.data.ContactFeatures
import com.cyrodex.dialer.data.ContactRow
import com.cyrodex.dialer.data.ContactSnapshot
import com.cyrodex.dialer.data.DatabaseProvider
import com.cyrodex.dialer.data.DialerDatabase
import com.cyrodex.dialer.media.LocalRecordings
import com.cyrodex.dialer.media.PlaybackStatus
import com.cyrodex.dialer.telephony.CallService
import com.cyrodex.dialer.telephony.RuntimeCall
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * The phone screen: keypad, contacts, history and settings, the call in progress and the incoming
 * call. PhoneActivity, PreparationActivity and the incoming-call notification open it.
 */
class OrderedPhoneActivity : ComponentActivity() {
    /** The bound CallService; null until the binding connects and after it drops. */
    internal var service: CallService? by mutableStateOf(null)
    /**
     * Lazy, so the database, recordings and touch feedback are created on first use rather than
     * when the activity object is constructed.
     */
    internal val database: DialerDatabase by lazy { DatabaseProvider.get(this) }
    internal val media: LocalRecordings by lazy { LocalRecordings(this) }
    internal val touch: TouchFeedback by lazy { TouchFeedback(this) }
    /**
     * The same "phone-ui" file AccountActivity reads, so both screens share the keySound and
     * keyVibration settings.
     */
    internal val preferences: SharedPreferences by lazy { getSharedPreferences("phone-ui", MODE_PRIVATE) }

    // Mirrors of keySound and keyVibration; Settings writes both the preference and the state.
    internal val sound = mutableStateOf(true)
    internal val vibration = mutableStateOf(true)
    /**
     * Null hides the status line under the tab content; any text is shown as it is.
     */
    internal val status = mutableStateOf<String?>(null)
    /**
     * Expected to hold one of the names in destinations; any other value falls through to the
     * keypad or call screen.
     */
    internal val navigationDestination = mutableStateOf("Keypad")
    internal val section = mutableStateOf<String?>(null)
    internal val search = mutableStateOf("")
    internal val historyFilter = mutableStateOf("Calls")
    internal val playback = mutableStateOf(PlaybackStatus())
    /**
     * These holders are passed to incomingCallReset, with the rest of the screen state, whenever
     * the call phase or call id changes.
     */
    internal val detailPhone = mutableStateOf<String?>(null)
    internal val detailContact = mutableStateOf<ContactRow?>(null)
    internal val editingContact = mutableStateOf<ContactRow?>(null)
    internal val selectedContactId = mutableStateOf<String?>(null)
    /**
     * Written by the text field's filter, by key taps that append one character and by Delete,
     * which drops the last one; placeCall also receives this holder.
     */
    internal val number = mutableStateOf("")
    internal val saved = mutableStateOf(false)
    /**
     * Set true before placeCall is launched and passed to it, so the Call button is disabled from
     * the tap onward.
     */
    internal val placingCall = mutableStateOf(false)
    internal val receiveCallsPending = mutableStateOf(false)
    internal val installStatus = mutableStateOf<String?>(null)
    internal val installPending = mutableStateOf(false)
    internal val notificationRequestPending = mutableStateOf(false)
    /** Either one opens the audio selector; the Bluetooth one shows only headphones. */
    internal val audioSelector = mutableStateOf(false)
    internal val bluetoothSelector = mutableStateOf(false)
    internal val audioRouteStatus = mutableStateOf<String?>(null)
    internal val audioRoutePending = mutableStateOf(false)
    /**
     * begin hands out the token of the current request; audioRequest passes that token to both its
     * timeout job and its action.
     */
    internal val audioRequestLock = OwnedAudioRequestLock()
    internal val recordingSetupDialog = mutableStateOf(false)
    internal val recordingSetupAcknowledged = mutableStateOf(false)
    /**
     * Read by CallScreen as the end time while the call has no endedAtElapsed; the division by
     * 1_000 there shows it is in milliseconds.
     */
    internal val elapsedNow = mutableLongStateOf(0L)
    internal val introAge = mutableLongStateOf(0L)
    /**
     * Taken when the activity object is constructed, before onCreate runs.
     */
    internal val introStartedAt = SystemClock.elapsedRealtime()
    /**
     * Set once in onCreate from launchGate and cleared when LaunchIntroUi calls back, after which
     * this activity does not draw the intro again.
     */
    internal var introEligible by mutableStateOf(false)
    /** True between onStart and onStop. */
    internal var phoneVisible by mutableStateOf(false)
        private set
    /**
     * Refreshed in onResume and after the notification permission result, so returning from system
     * settings picks up a change.
     */
    internal var notificationsAllowed by mutableStateOf(false)
        private set
    /**
     * viewModels keeps the DTMF sequence across configuration changes; toneSequence exposes the
     * view model's own state holder, so writes through it change that state directly.
     */
    private val dtmf: DtmfSequenceState by viewModels()
    internal val toneSequence: MutableState<com.cyrodex.dialer.core.DtmfSequence> get() = dtmf.sequence

    /**
     * Checked on every read, so a grant made while the activity is running is seen at once.
     */
    internal val micAllowed: Boolean
        get() = checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

    /** The user taps Call again once the microphone is granted. */
    internal val microphone = registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            // service is backed by mutableStateOf, so setting it here or clearing it on disconnect
            // recomposes PhoneContent.
            service = (binder as CallService.LocalBinder).service
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            service = null
        }
    }

    /** Below API 33 only the app-wide notification switch counts. */
    internal fun hasNotificationAccess(): Boolean =
        NotificationManagerCompat.from(this).areNotificationsEnabled() &&
            (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only the first, fresh launch of the process plays the intro; the notification's
        // full-screen intent carries "incoming".
        introEligible = launchGate.claim(savedInstanceState != null, intent?.getBooleanExtra("incoming", false) == true)
        // The mirrors are filled before setContent, so the first frame already uses the saved
        // values; a missing key counts as on.
        sound.value = preferences.getBoolean("keySound", true)
        vibration.value = preferences.getBoolean("keyVibration", true)
        // Key clicks stay silent while a call is active.
        touch.callActive = { IncomingAvailability.active(service?.state?.value?.phase ?: "idle") }
        // Bound after callActive is set; until the connection arrives, service is null and that
        // lambda treats the phase as idle.
        bindService(Intent(this, CallService::class.java), connection, BIND_AUTO_CREATE)
        setContent {
            // Fixed dark palette; roles not listed keep the darkColorScheme defaults.
            val scheme = darkColorScheme(
                primary = Color(0xFFBC9CF4),
                onPrimary = Color(0xFF241B32),
                background = Color(0xFF191A1F),
                onBackground = Color(0xFFF3EFF8),
                surface = Color(0xFF24252C),
                onSurface = Color(0xFFF3EFF8),
                onSurfaceVariant = Color(0xFFD7D0DF),
            )
            MaterialTheme(colorScheme = scheme, shapes = PhoneShapes) {
                Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background, contentColor = MaterialTheme.colorScheme.onBackground) {
                    PhoneContent()
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // phoneVisible is a key of the notification-permission effect and feeds the recording
        // pulse and the intro's visibility check.
        phoneVisible = true
    }

    override fun onResume() {
        super.onResume()
        // Read in onResume rather than onStart so a change made in system settings is seen when
        // the user returns from them.
        notificationsAllowed = hasNotificationAccess()
    }

    override fun onStop() {
        // Cleared before super.onStop, so effects keyed on it see the screen as hidden from this
        // point.
        phoneVisible = false
        super.onStop()
    }

    override fun onDestroy() {
        unbindService(connection)
        // Cleared by hand because onServiceDisconnected is not called after unbindService.
        service = null
        super.onDestroy()
    }

    @Composable
    private fun PhoneContent() {
        // Read during composition; when it changes from null to the service, every collectOr below
        // switches to the new instance's flows.
        val phone = service
        // Until a service is bound, call is a default RuntimeCall; collectOr remembers per flow,
        // so the real flow replaces the placeholder once it appears.
        val call by phone?.state.collectOr(RuntimeCall())
        val active = IncomingAvailability.active(call.phase)
        val scope = rememberCoroutineScope()
        val view = LocalView.current
        val keyboard = LocalSoftwareKeyboardController.current
        val focus = LocalFocusManager.current
        // Remembered per view, so the same callback object survives recompositions.
        val feedback = remember(view) { FeedbackCallback(touch, view, sound, vibration) }
        val configuration = LocalConfiguration.current
        val landscape = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        // Compact means landscape and under 480dp tall: the bottom bar is dropped and
        // CompactPhoneTabs is drawn at the top of the content instead.
        val compact = landscape && configuration.screenHeightDp < 480
        // Sampled once per composition, so a change to the system animator setting is not seen
        // while this composition lives.
        val motion = remember { ValueAnimator.areAnimatorsEnabled() }
        // Whatever the result, the pending flag is cleared and access is read again instead of
        // using the granted boolean, because the app-wide notification switch can still be off.
        val notificationPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
            notificationRequestPending.value = false
            notificationsAllowed = hasNotificationAccess()
        }
        // Switches the tab at once and plays the feedback in a coroutine.
        val select: (String) -> Unit = { destination ->
            setNavigationDestination(navigationDestination, destination)
            scope.launch { playNavigationFeedback(this@OrderedPhoneActivity, touch, view, sound, vibration, Companion::feedback) }
        }

        // Start-up: touch sounds, the saved account, the offline import, a pending owner activation.
        DisposableEffect(touch) { TouchFeedbackDisposable(touch) }
        // Keyed on touch, which never changes for this activity, so it runs once per composition.
        LaunchedEffect(touch) { loadTouchFeedback(touch) }
        var accountLoaded by remember { mutableStateOf(false) }
        // accountLoaded turns true after loadSavedAccount returns and before the offline import
        // starts, so owner activation can begin while the import is still running.
        LaunchedEffect(Unit) {
            loadSavedAccount(saved, status)
            accountLoaded = true
            runOfflineImport(status)
            importAssetsInBackground()
        }
        // Needs both the bound service and the account written by loadSavedAccount.
        LaunchedEffect(phone, accountLoaded) { if (accountLoaded) resumeOwnerActivation(status) }
        // Any change in visibility, saved account, active call, registration or notification
        // access cancels a running check and starts a new one.
        LaunchedEffect(phoneVisible, saved.value, active, call.registration, notificationsAllowed) {
            maybeRequestNotificationPermission(active, call, preferences, notificationPermission, saved, notificationRequestPending)
        }
        LaunchedEffect(Unit) { runIntroFrames(introAge) }
        // Keyed on active, so it runs once at start and again each time a call starts or ends.
        LaunchedEffect(active) { endIntroIf(active) }

        // Call state: screen reset on ringing, silent keys, tone sequence, duration, audio requests.
        LaunchedEffect(call.phase, call.callId) {
            // Keyed on phase and call id, so it runs on every phase change of a call and for every
            // new call.
            incomingCallReset(call, keyboard, focus, navigationDestination, section, search, status, audioSelector, bluetoothSelector, editingContact, detailPhone, detailContact, recordingSetupDialog, recordingSetupAcknowledged)
        }
        LaunchedEffect(active) { touchSilence(active, touch) }
        // Both steps run again for a new call id or when the call starts or ends, so audio route
        // state from the previous call does not carry over.
        LaunchedEffect(call.callId, active) {
            toneSequenceUpdate(call, active, toneSequence)
            resetAudioRoute(audioRequestLock, audioRoutePending, audioRouteStatus)
        }
        // Restarts whenever the connect or end time changes, so the ticker always follows the
        // current call.
        LaunchedEffect(active, call.connectedAtElapsed, call.endedAtElapsed) { elapsedTicker(active, call, elapsedNow) }

        Box(Modifier.fillMaxSize()) {
            // The incoming screen replaces the whole Scaffold, tabs included, only while the phase
            // is exactly "incoming".
            if (call.phase == "incoming") {
                IncomingScreen(call, landscape, feedback, scope)
            } else {
                Scaffold(
                    containerColor = MaterialTheme.colorScheme.background,
                    bottomBar = {
                        if (!compact) NavigationBar(containerColor = MaterialTheme.colorScheme.surface) {
                            destinations.forEach { destination ->
                                NavigationBarItem(
                                    selected = navigationDestination.value == destination,
                                    onClick = { select(destination) },
                                    icon = { PhoneGlyph(destinationGlyphs.getValue(destination)) },
                                    label = { Text(destination) },
                                )
                            }
                        }
                    },
                ) { padding ->
                    Column(Modifier.fillMaxSize().padding(padding)) {
                        if (compact) CompactPhoneTabs(destinations, navigationDestination.value, select)
                        Box(Modifier.weight(1f)) {
                            // The Keypad tab shows CallScreen while a call is active, so the
                            // running call lives behind that tab.
                            when (navigationDestination.value) {
                                "Contacts" -> ContactsScreen()
                                "History" -> HistoryScreen()
                                "Settings" -> SettingsScreen()
                                else -> if (active) CallScreen(call, compact, feedback, scope, select) else KeypadScreen(call, feedback, scope)
                            }
                        }
                        status.value?.let {
                            Text(it, Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 8.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                    }
                }
            }
            // Drawn after the content so they sit on top; either selector flag opens the same
            // AudioSelector.
            if (audioSelector.value || bluetoothSelector.value) AudioSelector(call, feedback, scope)
            if (recordingSetupDialog.value) RecordingSetupDialog(call, feedback, scope)
            // Drawn above everything; LaunchIntro hides it once a call starts or it has run out.
            if (introEligible && LaunchIntro.visible(introAge.longValue, phoneVisible, phone != null, call.phase, motion)) {
                // The callback clears introEligible, so the intro does not return in this
                // activity.
                LaunchIntroUi(introAge.longValue, motion) { introEligible = false }
            }
        }
    }

    @Composable
    private fun KeypadScreen(call: RuntimeCall, feedback: () -> Unit, scope: CoroutineScope) {
        Box(Modifier.fillMaxSize()) {
            DialerDiagonalGlow(Modifier.matchParentSize())
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Only dialable characters are kept; * and # are refused later by placeCall.
                OutlinedTextField(
                    value = number.value,
                    onValueChange = { input -> number.value = input.filter { it in "+0123456789*# " } },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Phone number") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                    singleLine = true,
                    shape = PhoneFieldShape,
                )
                // Key taps append without going through the text field's filter; DialKeys produces
                // only digits, * and #, which that filter keeps anyway.
                DialKeys { key -> feedback(); number.value += key }
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    // dropLast(1) on an empty number leaves it empty.
                    DialerGlowButton(onClick = { feedback(); number.value = number.value.dropLast(1) }, modifier = Modifier.height(56.dp)) {
                        PhoneGlyph('\uE14A', Modifier.semantics { contentDescription = "Delete" })
                    }
                    // Status is cleared and placingCall set before the coroutine starts, so the
                    // button greys out on the same frame as the tap.
                    Button(
                        onClick = {
                            feedback()
                            setStatus(status, null)
                            placingCall.value = true
                            scope.launch { placeCall(false, number.value, this@OrderedPhoneActivity, selectedContactId, navigationDestination, number, status, saved, placingCall) }
                        },
                        modifier = Modifier.weight(1f).height(56.dp),
                        enabled = !placingCall.value,
                        colors = phoneCallColors(),
                    ) { PhoneGlyph('\uE0CD'); Text("Call", Modifier.padding(start = 8.dp)) }
                }
                // The last error in the call state, shown under the keypad.
                call.error?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant) }
            }
        }
    }

    /** Four rows of DialerGlowButton keys, "*0#" last. */
    @Composable
    private fun DialKeys(onKey: (Char) -> Unit) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Each string is one row of keys, and each character becomes both the label and the
            // value passed to onKey.
            listOf("123", "456", "789", "*0#").forEach { row ->
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    row.forEach { key ->
                        DialerGlowButton(onClick = { onKey(key) }, modifier = Modifier.weight(1f).height(60.dp)) {
                            Text(key.toString(), fontSize = 26.sp)
                        }
                    }
                }
            }
        }
    }

    @Composable
    private fun CallScreen(call: RuntimeCall, compact: Boolean, feedback: () -> Unit, scope: CoroutineScope, select: (String) -> Unit) {
        // Remembered per call id, so a new call starts with the in-call keypad hidden.
        var keypad by remember(call.callId) { mutableStateOf(false) }
        val pulse = recordingPulseAlpha(call.recording, phoneVisible)
        // Counts from the connect time to the end, or to the ticker while the call lasts.
        val duration = call.connectedAtElapsed?.let { start ->
            formatCallDuration(((call.endedAtElapsed ?: elapsedNow.longValue) - start).coerceAtLeast(0L) / 1_000L)
        }
        Box(Modifier.fillMaxSize().background(Color(0xFF101116))) {
            CallHeaderGlow(Modifier.fillMaxWidth().height(240.dp))
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(if (compact) 12.dp else 24.dp),
                verticalArrangement = Arrangement.spacedBy(if (compact) 10.dp else 16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The name falls back to the number when callerName is null or blank. duration
                // stays null until the call has a connect time; with connectedAtElapsed 10_000 and
                // the ticker at 75_500 it formats 65 seconds, and a clock behind the start is
                // clamped to 0.
                CallIdentityCard(
                    name = call.callerName?.takeIf { it.isNotBlank() } ?: call.number,
                    number = call.number,
                    phase = call.phase,
                    duration = duration,
                    recording = call.recording,
                    pulse = pulse,
                    compact = compact,
                    onContact = { feedback(); setDetailPhone(detailPhone, call.number); select("Contacts") },
                )
                // A route prompt opens the selector; other errors read as the short message.
                val notice = call.prompt ?: RecordingPulse.message(call.error)
                // Only the exact text "Choose audio" becomes a button, and a prompt takes priority
                // over the error message.
                if (notice == "Choose audio") {
                    TextButton(onClick = { feedback(); setAudioSelector(audioSelector, true) }) { Text("Choose audio") }
                } else if (notice != null) {
                    Text(notice, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                // Protocol errors get their own line in the error colour, separate from the notice
                // above.
                call.protocolError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    CallControl("Mute", '\uE02B', call.muted) { feedback(); guarded(scope, call) { MuteAction(this@OrderedPhoneActivity).run() } }
                    CallControl("Audio", '\uE050', audioSelector.value) { feedback(); setAudioSelector(audioSelector, true) }
                    // Stopping needs no confirmation; starting goes straight through once
                    // acknowledged, otherwise the setup dialog asks first.
                    CallControl("Record", '\uE061', call.recording) {
                        feedback()
                        if (call.recording) guarded(scope, call) { StopRecordingAction(this@OrderedPhoneActivity).run() }
                        else if (recordingSetupAcknowledged.value) guarded(scope, call) { startRecording() }
                        else setRecordingSetupDialog(recordingSetupDialog, true)
                    }
                    CallControl("Keypad", '\uE0BC', keypad) { feedback(); keypad = !keypad }
                }
                if (keypad) {
                    val sequence = toneSequence.value
                    if (sequence.digits.isNotEmpty()) {
                        // Tapping hides or shows the digits sent so far.
                        val shown = if (sequence.visible) sequence.digits else "•".repeat(sequence.digits.length)
                        // Only the last 24 characters are drawn, and an ellipsis marks a longer or
                        // already truncated sequence; 30 digits show as "…" followed by the last
                        // 24.
                        Text(
                            (if (sequence.truncated || shown.length > 24) "…" else "") + shown.takeLast(24),
                            Modifier.clickable { toneSequence.value = sequence.toggleVisibility() },
                            fontSize = 24.sp,
                            fontFamily = FontFamily.Monospace,
                        )
                    }
                    DialKeys { key ->
                        feedback()
                        // service and the call id are read at tap time, so the tone goes to the
                        // call that was on screen when the key was tapped.
                        val phone = service
                        scope.launch { sendKeypadTone(call.callId, phone, key, toneSequence, status) }
                    }
                }
                // Hang-up goes through guarded like the other controls, so a failure becomes
                // status text.
                Button(
                    onClick = { feedback(); guarded(scope, call) { HangUpAction(this@OrderedPhoneActivity).run() } },
                    modifier = Modifier.fillMaxWidth().height(56.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFCF464C), contentColor = Color.White),
                ) { PhoneGlyph('\uE0B1'); Text("Hang up", Modifier.padding(start = 8.dp)) }
            }
        }
    }

    @Composable
    private fun androidx.compose.foundation.layout.RowScope.CallControl(label: String, glyph: Char, selected: Boolean, onClick: () -> Unit) {
        // Each control takes an equal share of the row, and selected marks an active state such as
        // mute or recording.
        DialerGlowButton(onClick = onClick, modifier = Modifier.weight(1f).height(64.dp), selected = selected) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                PhoneGlyph(glyph)
                Text(label, fontSize = 11.sp, maxLines = 1)
            }
        }
    }

    @Composable
    private fun IncomingScreen(call: RuntimeCall, landscape: Boolean, feedback: () -> Unit, scope: CoroutineScope) {
        // Shown over the lock screen only while this call rings.
        DisposableEffect(Unit) {
            // Set when the incoming screen enters composition; ShowWhenLockedDisposable is
            // returned as the effect's disposable and runs when this screen leaves composition.
            setShowWhenLocked(true)
            setTurnScreenOn(true)
            ShowWhenLockedDisposable(this@OrderedPhoneActivity)
        }
        Box(Modifier.fillMaxSize()) {
            IncomingLavaBackground(Modifier.matchParentSize())
            Column(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing).padding(24.dp)) {
                // A null caller name is shown as empty text.
                IncomingCallPanel(call.callerName.orEmpty(), call.number, landscape)
                // Decline throws when no service is bound, and guarded turns that into status
                // text; callIdentity ties the controls to this call's id.
                IncomingAnswerControls(
                    landscape = landscape,
                    onAnswer = { feedback(); guarded(scope, call) { AnswerCallAction(this@OrderedPhoneActivity).invoke() } },
                    onDecline = { feedback(); guarded(scope, call) { (service ?: error("No active call")).decline() } },
                    callIdentity = call.callId,
                )
            }
        }
    }

    @Composable
    private fun AudioSelector(call: RuntimeCall, feedback: () -> Unit, scope: CoroutineScope) {
        val phone = service
        // Each flow falls back to an empty list or null until the service is bound.
        val routes by phone?.routes.collectOr(emptyList())
        val current by phone?.currentRoute.collectOr(null)
        val headsets by phone?.headsets.collectOr(emptyList())
        val savedHeadset by phone?.savedHeadset.collectOr(null)
        val builtIn by phone?.builtInPreference.collectOr(null)
        // Starts from a permission check and then changes only with the request result, so a grant
        // made in system settings is seen only once the selector is composed again.
        var bluetoothAllowed by remember { mutableStateOf(checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) }
        val bluetoothPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { bluetoothAllowed = it }
        // bluetoothOnly holds only when the Bluetooth flag is set without the general one, and
        // idleSelection is true when no call is active.
        CallAudioSelector(
            endpoints = routes,
            current = current,
            bluetoothAllowed = bluetoothAllowed,
            permissionStatus = audioRouteStatus.value,
            routePending = audioRoutePending.value,
            feedback = feedback,
            onPermission = { bluetoothPermission.launch(Manifest.permission.BLUETOOTH_CONNECT) },
            onSettings = { startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null))) },
            onSelect = { endpoint: CallEndpointCompat -> audioRequest(scope, call, "Audio did not change · Try again") { RouteEndpointAction(endpoint).invoke(it) } },
            onDismiss = { setAudioSelector(audioSelector, false); setBluetoothSelector(bluetoothSelector, false) },
            connectedHeadsets = headsets,
            preferredHeadset = savedHeadset,
            onPreferHeadphones = { route -> audioRequest(scope, call, "Headphones not saved · Try again") { RouteHeadsetAction(route).invoke(it) } },
            onBluetoothSettings = { startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS)) },
            bluetoothOnly = bluetoothSelector.value && !audioSelector.value,
            idleSelection = !IncomingAvailability.active(call.phase),
            savedBuiltIn = builtIn,
            onPreferBuiltIn = { type -> audioRequest(scope, call, "Audio did not change · Try again") { PreferBuiltInAction(this@OrderedPhoneActivity, type).invoke() } },
        )
    }

    @Composable
    private fun RecordingSetupDialog(call: RuntimeCall, feedback: () -> Unit, scope: CoroutineScope) {
        // Dismissing or cancelling closes the dialog and leaves the acknowledgement unchanged.
        AlertDialog(
            onDismissRequest = { setRecordingSetupDialog(recordingSetupDialog, false) },
            title = { Text("Record this call") },
            text = { Text("Tell the other person the call is being recorded. The recording stays on this phone.") },
            confirmButton = {
                // The acknowledgement holds until the next incoming call resets it.
                TextButton(onClick = {
                    feedback()
                    setRecordingSetupAcknowledged(recordingSetupAcknowledged, true)
                    setRecordingSetupDialog(recordingSetupDialog, false)
                    guarded(scope, call) { startRecording() }
                }) { Text("Start recording") }
            },
            dismissButton = { TextButton(onClick = { feedback(); setRecordingSetupDialog(recordingSetupDialog, false) }) { Text("Cancel") } },
        )
    }

    /** Runs a call action for the call on screen; a failure becomes the status line. */
    private fun guarded(scope: CoroutineScope, call: RuntimeCall, block: suspend () -> Unit) {
        // service is captured when the action is requested, so the action runs against that
        // instance even if the binding changes before it starts.
        val phone = service
        scope.launch { runGuardedAction(block, phone, this@OrderedPhoneActivity, call, status) }
    }

    /**
     * One audio request at a time: a new request replaces the lock owner, the timeout job and the
     * action each release it only while they still own it.
     */
    private fun audioRequest(scope: CoroutineScope, call: RuntimeCall, failure: String, block: suspend (CallService) -> Unit) {
        // Without a bound service the request is dropped before any pending state is set.
        val phone = service ?: return
        val live = IncomingAvailability.active(call.phase)
        val request = audioRequestLock.begin()
        // Pending is set and the old message cleared before either coroutine starts, so the
        // selector shows progress at once.
        setAudioRoutePending(audioRoutePending, true)
        setAudioRouteStatus(audioRouteStatus, null)
        // The timeout job is launched first so its Job can be handed to runAudioAction along with
        // the same token.
        val timeoutJob = scope.launch { audioRouteTimeoutJob(audioRequestLock, request, phone, this@OrderedPhoneActivity, live, call, audioRouteStatus, audioRoutePending) }
        scope.launch { runAudioAction(audioRequestLock, request, failure, timeoutJob, phone, this@OrderedPhoneActivity, live, call, block, audioRouteStatus, audioRoutePending) }
    }

    companion object {
        /**
         * Held in the companion, so the gate outlives individual activity instances within the
         * process.
         */
        private val launchGate = ColdLaunchGate()
        /**
         * The list order is the tab order, and destinationGlyphs needs a key for every entry
         * because getValue throws on a miss.
         */
        private val destinations = listOf("Keypad", "Contacts", "History", "Settings")
        private val destinationGlyphs = mapOf("Keypad" to '\uE0BC', "Contacts" to '\uE0BA', "History" to '\uE889', "Settings" to '\uE8B8')

        /**
         * Forwards to the top-level feedback, which reads both holders at call time.
         */
        fun feedback(touch: TouchFeedback, view: View, sound: MutableState<Boolean>, vibration: MutableState<Boolean>) =
            com.cyrodex.dialer.feedback(touch, view, sound, vibration)

        fun triggerFeedback(touch: TouchFeedback, view: View, sound: MutableState<Boolean>, vibration: MutableState<Boolean>) =
            com.cyrodex.dialer.feedback(touch, view, sound, vibration)

        /**
         * T covers both String and String? holders.
         */
        fun <T : String?> setStatus(status: MutableState<T>, value: T) = com.cyrodex.dialer.setStatus(status, value)

        fun setAvailable(available: MutableState<Boolean>, value: Boolean) { available.value = value }

        fun getAvailable(available: MutableState<Boolean>): Boolean = available.value

        fun setDetailContact(detailContact: MutableState<ContactRow?>, value: ContactRow?) = com.cyrodex.dialer.setDetailContact(detailContact, value)

        /** The saved contact that can be edited for this number, if any. */
        fun editableContactFor(snapshot: State<ContactSnapshot>, phone: String): ContactRow? = ContactFeatures.editableFor(phone, snapshot.value)

        fun setDetailPhone(detailPhone: MutableState<String?>, value: String?) = com.cyrodex.dialer.setDetailPhone(detailPhone, value)
    }
}

/** Plays the click and the haptic tick with the current sound and vibration settings. */
internal fun feedback(touch: TouchFeedback, view: View, sound: MutableState<Boolean>, vibration: MutableState<Boolean>) {
    // The holders are read when a tap happens, so a settings change applies to the next tap
    // without rebuilding any callback.
    touch.play(view, sound.value, vibration.value)
}

/** The bundled icon font's glyph for [glyph]. */
@Composable
private fun PhoneGlyph(glyph: Char, modifier: Modifier = Modifier) {
    // Same icon font as the contact icons, fixed at 23sp.
    Text(glyph.toString(), modifier, fontFamily = FontFamily(Font(R.font.material_icons)), fontSize = 23.sp)
}

/** Collects a flow of a service that may not be bound yet; until then the state holds [initial]. */
@Composable
private fun <T> StateFlow<T>?.collectOr(initial: T): State<T> = remember(this) { this ?: MutableStateFlow(initial) }.collectAsState()
