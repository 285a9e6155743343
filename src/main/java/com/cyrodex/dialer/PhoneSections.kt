/*
 * Builds the contacts, history and settings screens as Compose extension functions on
 * OrderedPhoneActivity, and they read and write the activity's shared state holders (search,
 * historyFilter, detailPhone, detailContact, section, status, placingCall, playback and the
 * install flags). contactData loads contacts, user metadata and imported metadata from the
 * database and projects them into a snapshot, which both ContactsScreen and HistoryScreen use to
 * label phone numbers. Dialing from a contact, a history row or the detail sheet goes through
 * callNumber, which drops overlapping requests through placingCall and runs the call on
 * lifecycleScope. SettingsScreen shows a menu while section is null, and otherwise one subsection
 * under a back header. The subsections persist preferences, request permissions, or hand work to
 * the call service and the update client, and they report failures through status.
 */
package com.cyrodex.dialer

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.view.View
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.lifecycleScope
import androidx.paging.LoadState
import androidx.paging.compose.itemKey
import com.cyrodex.dialer.core.CallHistoryDate
import com.cyrodex.dialer.data.CallRow
import com.cyrodex.dialer.data.ContactFeatures
import com.cyrodex.dialer.data.ContactRow
import com.cyrodex.dialer.data.ContactSnapshot
import com.cyrodex.dialer.data.RecordingRow
import com.cyrodex.dialer.updates.UpdateClient
import com.cyrodex.dialer.updates.UpdateInstaller
import com.cyrodex.dialer.updates.UpdatesSection
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Contacts, metadata and the snapshot built from them, as the contacts and history screens share
 * them.
 */
private class ContactData(
    val contacts: List<ContactRow>,
    val users: Map<String, JSONObject?>,
    val imported: Map<String, JSONObject>,
    val snapshot: State<ContactSnapshot>,
)

/**
 * Each screen that calls this gets its own collections. The steps are chained: users depends on
 * the user rows, imported depends on contacts, and the snapshot depends on all three, so a change
 * to the contacts flows through to the snapshot.
 */
@Composable
private fun OrderedPhoneActivity.contactData(): ContactData {
    /**
     * remember keyed on database keeps one flow instance across recompositions instead of building
     * a new query on every pass. The list stays empty until the flow first emits.
     */
    val contacts = workerFlowState(remember(database) { database.dao().contacts() }, emptyList()).value
    val userRows = workerFlowState(remember(database) { database.dao().userContactMetadata() }, emptyList()).value
    /**
     * Recomputed whenever userRows changes, and an empty map until the first projection finishes.
     * Values may be null, as the map type allows.
     */
    val users = workerProjectionState(emptyMap(), userRows) { ContactFeatures.metadata(userRows) }.value
    // Imported metadata lives in the cache under import-contact:<id>; it is reread whenever the
    // contacts change, which an import always does in the same transaction.
    val imported = produceState(emptyMap<String, JSONObject>(), contacts) {
        // The lookups hit the database once per contact, so they run on the IO dispatcher.
        // produceState keyed on contacts restarts the whole reread when the list changes.
        value = withContext(Dispatchers.IO) {
            // A contact with no cache row is skipped by mapNotNull, and a row whose value is not
            // valid JSON is dropped by runCatching, so one bad entry does not empty the map.
            contacts.mapNotNull { contact ->
                database.dao().cache("import-contact:${contact.id}")
                    ?.let { row -> runCatching { contact.id to JSONObject(row.value) }.getOrNull() }
            }.toMap()
        }
    }.value
    /**
     * Starts as an empty ContactSnapshot and is rebuilt whenever contacts, users or imported
     * changes. Until the first build, number labels resolve against the empty snapshot.
     */
    val snapshot = workerProjectionState(ContactSnapshot(), contacts, users, imported) {
        ContactFeatures.snapshot(contacts, users, imported)
    }
    /**
     * The snapshot stays a State rather than a value, so callers such as RelatedCallClick can be
     * handed the holder itself.
     */
    return ContactData(contacts, users, imported, snapshot)
}

/**
 * Places a call on the activity's scope, so leaving the screen for the keypad does not cancel it.
 * A call already being placed makes this a no-op.
 */
private fun OrderedPhoneActivity.callNumber(fromHistory: Boolean, requested: String, contactId: String?) {
    // The flag is set before the coroutine is launched, so a second tap that arrives before
    // placeCall starts already sees true and returns here. placingCall is passed on to placeCall
    // together with the other state holders it works with.
    if (placingCall.value) return
    placingCall.value = true
    // Calls from history or the detail sheet leave selectedContactId as it was. A contact call
    // records its id, which may be null.
    if (!fromHistory) selectedContactId.value = contactId
    lifecycleScope.launch {
        placeCall(fromHistory, requested, this@callNumber, selectedContactId, navigationDestination, number, status, saved, placingCall)
    }
}

@Composable
private fun OrderedPhoneActivity.callActive(): Boolean {
    // remember keyed on service builds one collector per bound service. With no service the chain
    // yields null.
    val call = remember(service) { service?.state }?.collectAsState()?.value
    // A null call has a null phase, which is not in the set, so an unbound service counts as no
    // active call.
    return call?.phase in setOf("incoming", "connecting", "connected", "held")
}

@Composable
private fun SectionGlyph(glyph: Char) {
    // Draws one character from the bundled icon font at a fixed 23 sp. The callers pass code
    // points that name glyphs in that font.
    Text(glyph.toString(), fontFamily = FontFamily(Font(R.font.material_icons)), fontSize = 23.sp)
}

@Composable
internal fun OrderedPhoneActivity.ContactsScreen() {
    val view = LocalView.current
    // Built once per view and shared by every handler on the screen, so each tap plays the same
    // touch, sound and vibration feedback.
    val feedback = remember(view) { FeedbackCallback(touch, view, sound, vibration) }
    val data = contactData()
    // Only true landscape sets compactLandscape. Square and undefined orientations count as
    // portrait.
    val landscape = LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE
    Column(Modifier.fillMaxSize().padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Dialing from a contact passes fromHistory false, so callNumber records contact.id as the
        // selected contact.
        ContactsSection(
            contacts = data.contacts,
            importedMetadata = data.imported,
            database = database,
            feedback = feedback,
            onDial = { contact -> callNumber(false, contact.e164, contact.id) },
            onStatus = { status.value = it },
            cachedSnapshot = data.snapshot.value,
            cachedUsers = data.users,
            compactLandscape = landscape,
        )
    }
}

@Composable
internal fun OrderedPhoneActivity.HistoryScreen() {
    val view = LocalView.current
    val feedback = remember(view) { FeedbackCallback(touch, view, sound, vibration) }
    val data = contactData()
    // Any other filter value falls back to "Calls".
    LaunchedEffect(historyFilter.value) { historyFilterReset(historyFilter) }
    Column(Modifier.fillMaxSize().padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("History", style = MaterialTheme.typography.titleLarge)
        // Feedback plays before the filter changes. Writing historyFilter restarts the reset
        // effect above and the playback polling in HistoryRecordings.
        CompactPhoneTabs(listOf("Calls", "Recordings"), historyFilter.value, { feedback(); historyFilter.value = it }, Modifier.fillMaxWidth())
        // Only the exact string "Recordings" selects recordings. Any other value shows the calls
        // list.
        if (historyFilter.value == "Recordings") {
            HistoryRecordings(Modifier.weight(1f), view, data)
        } else {
            // weight(1f) gives the list all the height left under the title and the tabs.
            HistoryCalls(Modifier.weight(1f), view, feedback, data)
        }
    }
    // Opened by RelatedCallClick; dismissing clears only the phone, as in ContactsSection.
    detailPhone.value?.let { phone ->
        ContactDetailSheet(
            original = detailContact.value,
            phone = phone,
            database = database,
            importedMetadata = data.imported,
            feedback = feedback,
            onDial = { requested ->
                detailPhone.value = null
                callNumber(true, requested, null)
            },
            onDismiss = { detailPhone.value = null },
            onStatus = { status.value = it },
        )
    }
}

@Composable
private fun OrderedPhoneActivity.HistoryCalls(modifier: Modifier, view: View, feedback: () -> Unit, data: ContactData) {
    // The search text lives in activity state, so it survives switching between tabs and screens.
    PhoneSearchField(search.value, { search.value = it }, "Search calls", Modifier.fillMaxWidth(), feedback)
    // Paged rows filtered by the search text. The current snapshot is passed in as well.
    val calls = historyPagingItems(database, search.value, data.snapshot.value)
    val recordings by remember(database) { database.dao().recordings() }.collectAsState(emptyList())
    // associateBy keeps the last recording for each callId, so if two recordings share a call,
    // only one is shown on the row.
    val recordingByCall = remember(recordings) { recordings.associateBy { it.callId } }
    // The panel waits until the refresh has finished with no rows. During the first load, refresh
    // is Loading, so "No calls yet" does not flash before the data arrives.
    if (calls.itemCount == 0 && calls.loadState.refresh is LoadState.NotLoading) {
        EmptyPanel(
            if (search.value.isBlank()) "No calls yet" else "No matching calls",
            if (search.value.isBlank()) "Calls you make and receive appear here" else "Try another name or number",
            '\ue889',
        )
    }
    // Laid out even when the empty panel shows. It simply has no items then.
    LazyColumn(modifier.fillMaxWidth()) {
        // Keying by pbxCallId keeps each row's remembered state, such as its recording check,
        // attached to the same call when pages load or shift.
        items(calls.itemCount, key = calls.itemKey { it.pbxCallId }) { index ->
            val row = calls[index] ?: return@items
            CallHistoryRow(row, recordingByCall[row.pbxCallId], view, feedback, data)
        }
    }
}

@Composable
private fun OrderedPhoneActivity.CallHistoryRow(row: CallRow, recording: RecordingRow?, view: View, feedback: () -> Unit, data: ContactData) {
    // The file check hashes the recording, so it runs on the IO dispatcher; null while checking.
    val recordingAvailable by produceState<Boolean?>(null, recording) {
        // A call without a recording yields null, which leaves the when below on its null branch,
        // so no recording line is drawn.
        value = recording?.let { withContext(Dispatchers.IO) { RelatedAvailabilityCheck(this@CallHistoryRow, it).check() } }
    }
    // A tap anywhere on the row goes to RelatedCallClick, which is given the detail state holders
    // and the snapshot State.
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = RelatedCallClick(row, touch, view, detailContact, detailPhone, sound, vibration, data.snapshot))
            .padding(vertical = 8.dp)
            .sizeIn(minHeight = 56.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Column(Modifier.weight(1f)) {
            // The label comes from the snapshot, so a number saved as a contact shows that
            // contact's name instead of the raw number.
            Text(ContactFeatures.resolvePhoneLabel(row.e164, data.snapshot.value), maxLines = 1, overflow = TextOverflow.Ellipsis)
            // A call with an end time also shows its length, e.g. "outgoing · answered · 3:05".
            val duration = row.endedAt?.let { formatCallDuration(((it - row.startedAt) / 1000).coerceAtLeast(0)) }
            // listOfNotNull drops any null part. A call without endedAt has no duration, so the
            // line has one fewer segment, for example "incoming · missed · <date>".
            Text(
                listOfNotNull(row.direction, row.result, duration, CallHistoryDate.format(row.startedAt, ZoneId.systemDefault(), Instant.now())).joinToString(" · "),
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // true and false come from the file check. null covers both "no recording" and "check
            // still running", so neither case shows any text.
            when (recordingAvailable) {
                true -> Text("Recording", style = MaterialTheme.typography.labelSmall)
                false -> Text("Recording file unavailable", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.error)
                null -> Unit
            }
        }
        // Rows with a blank number get no call-back button.
        if (row.e164.isNotBlank()) {
            // Goes through the history path with no contact id, so selectedContactId is not
            // changed.
            PhoneIconButton("call", { feedback(); callNumber(true, row.e164, null) }, "Call back", Modifier, MaterialTheme.colorScheme.primary)
        }
    }
    // Drawn after each row, the last one included.
    PhoneSectionDivider()
}

@Composable
private fun OrderedPhoneActivity.HistoryRecordings(modifier: Modifier, view: View, data: ContactData) {
    // These are full lists, not paged ones. Both stay empty until their flows first emit.
    val recordings by remember(database) { database.dao().recordings() }.collectAsState(emptyList())
    val calls by remember(database) { database.dao().calls() }.collectAsState(emptyList())
    // Lets each recording find its call by callId in one lookup instead of scanning the calls
    // list.
    val callsById = remember(calls) { calls.associateBy { it.pbxCallId } }
    // Relaunched when the destination or filter changes; polling stops once either no longer
    // shows the recordings.
    LaunchedEffect(navigationDestination.value, historyFilter.value) {
        // Runs inside the effect's scope, so changing destination or filter cancels the running
        // poll before a new one starts.
        pollPlayback(navigationDestination.value, this@HistoryRecordings, historyFilter, playback)
    }
    // collectAsState starts from an empty list, so this panel can show briefly before the first
    // emission, unlike the paged calls list.
    if (recordings.isEmpty()) EmptyPanel("No recordings yet", "Recorded calls appear here", '\ue029')
    LazyColumn(modifier.fillMaxWidth()) {
        // Keyed by recording id, so the availability state below stays with its recording when the
        // list changes.
        items(recordings, key = { it.id }) { recording ->
            val related = callsById[recording.callId]
            // Starts false, so play and share stay disabled and the unavailable note shows until
            // AvailabilityLoader reports otherwise.
            val available = remember(recording.id) { mutableStateOf(false) }
            // Reruns whenever the recording row itself changes, writing the result into available.
            LaunchedEffect(recording) { AvailabilityLoader(this@HistoryRecordings, recording, available).load() }
            val current = playback.value
            // Playback is matched by file name, so the row whose file is being played switches to
            // the stop button and the progress line.
            val playing = current.fileName == recording.fileName
            Row(
                Modifier
                    .fillMaxWidth()
                    .clickable(onClick = RelatedCallClick(related, touch, view, detailContact, detailPhone, sound, vibration, data.snapshot))
                    .padding(vertical = 8.dp)
                    .sizeIn(minHeight = 56.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Column(Modifier.weight(1f)) {
                    Text(related?.let { ContactFeatures.resolvePhoneLabel(it.e164, data.snapshot.value) } ?: "Recording", maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(
                        CallHistoryDate.format(related?.startedAt ?: 0L, ZoneId.systemDefault(), Instant.now()),
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    if (playing) {
                        // Milliseconds are cut down to whole seconds before formatting, for
                        // example 65 400 ms gives 65 s on the left of the slash.
                        Text("${formatCallDuration(current.positionMs / 1000L)} / ${formatCallDuration(current.durationMs / 1000L)}", style = MaterialTheme.typography.labelSmall)
                    }
                    if (!available.value) {
                        Text("Recording file unavailable", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.error)
                    }
                }
                // Shows either stop or play, never both. Stop is always enabled, while play needs
                // the file to be available.
                if (playing) {
                    IconButton(
                        StopPlayback(this@HistoryRecordings, touch, view, sound, vibration),
                        Modifier.size(48.dp).semantics { contentDescription = "Stop playback" },
                    ) { SectionGlyph('\ue047') }
                } else {
                    IconButton(
                        PlayRecording(this@HistoryRecordings, recording, touch, view, status, sound, vibration),
                        Modifier.size(48.dp).semantics { contentDescription = "Play recording" },
                        enabled = available.value,
                    ) { SectionGlyph('\ue037') }
                }
                // Keyed on the State holder, not its value, so the description object is built
                // once per row and can read the current availability when semantics are computed.
                val describeShare = remember(available) { ShareDescription(available) }
                // Share is disabled under the same condition as play.
                IconButton(
                    ShareRecording(this@HistoryRecordings, recording, touch, view, status, sound, vibration),
                    Modifier.size(48.dp).semantics { contentDescription = "Share recording"; describeShare(this) },
                    enabled = available.value,
                ) { SectionGlyph('\ue80d') }
            }
            PhoneSectionDivider()
        }
    }
}

@Composable
internal fun OrderedPhoneActivity.SettingsScreen() {
    val view = LocalView.current
    val feedback = remember(view) { FeedbackCallback(touch, view, sound, vibration) }
    // Opening a subsection only sets section, which swaps this screen's content without starting
    // an activity.
    val open: (String) -> Unit = { feedback(); section.value = it }
    // Starts another activity of this app by class. The three rows that use it leave section
    // unchanged.
    val start: (Class<*>) -> Unit = { feedback(); startActivity(Intent(this, it)) }
    Column(Modifier.fillMaxSize().padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        val current = section.value
        // null means the menu. Any string means a subsection, and that string is also the header
        // title and the when key below.
        if (current == null) {
            Text("Settings", style = MaterialTheme.typography.titleLarge)
            Column(Modifier.weight(1f).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                SettingRow("SIP account", "Server, username and password", '\ue853') { start(AccountActivity::class.java) }
                SettingRow("Device enrollment", "Sign in this device with an enrollment code", '\ue8e8') { start(LoginActivity::class.java) }
                SettingRow("Import data", "Load a Cyrodex offline bundle", '\ue2c4') { start(ImportDataActivity::class.java) }
                SettingRow("Calls", "Receive calls and default audio", '\ue0b0') { open("Calls") }
                SettingRow("Sounds", "Key sound, key vibration and click sound", '\ue050') { open("Sounds") }
                SettingRow("Permissions", "Microphone and notifications", '\ue32a') { open("Permissions") }
                SettingRow("Voicemail", "Greeting and messages", '\ue0d9') { open("Voicemail") }
                SettingRow("Updates", "Check for a new version", '\ue923') { open("Updates") }
            }
        } else {
            // Back clears section without feedback, while the header is also given feedback.
            TopBackHeader({ section.value = null }, current, feedback)
            if (current == "Voicemail") {
                // Voicemail gets a plain weighted column, unlike the other subsections, which
                // scroll inside one shared verticalScroll.
                Column(Modifier.weight(1f)) { VoicemailSection() }
            } else {
                Column(Modifier.weight(1f).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    when (current) {
                        "Calls" -> CallSettings(feedback)
                        "Sounds" -> SoundSettings(feedback)
                        "Permissions" -> PermissionSettings(feedback)
                        "Updates" -> UpdateSettings(feedback)
                        else -> EmptyPanel(current, "Nothing to set here", '\ue8b8')
                    }
                }
            }
        }
    }
}

@Composable
private fun SwitchRow(title: String, subtitle: String, checked: Boolean, enabled: Boolean = true, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth().heightIn(min = 56.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        Switch(checked, onChange, Modifier.semantics { contentDescription = title }, enabled = enabled)
    }
}

@Composable
private fun OrderedPhoneActivity.CallSettings(feedback: () -> Unit) {
    val phone = service
    // Reads false when no service is bound, so the switch shows off.
    val receiving = remember(phone) { phone?.receiveCalls }?.collectAsState()?.value ?: false
    // The switch is disabled while a change is pending. The flag is set before launching and is
    // passed to changeReceiveCalls with the status holder.
    SwitchRow("Receive calls", if (receiving) "Incoming calls ring on this phone" else "Incoming calls are off", receiving, !receiveCallsPending.value) { enabled ->
        feedback()
        receiveCallsPending.value = true
        lifecycleScope.launch { changeReceiveCalls(this@CallSettings, enabled, status, receiveCallsPending) }
    }
    // Local to this composition, so leaving the Calls section and returning starts with the
    // selector closed.
    var audio by remember { mutableStateOf(false) }
    SettingRow("Default audio", "Earpiece, speaker or saved headphones for the next call", '\ue050') { feedback(); audio = true }
    if (audio) DefaultAudioSelector(feedback) { audio = false }
}

@Composable
private fun OrderedPhoneActivity.DefaultAudioSelector(feedback: () -> Unit, onDismiss: () -> Unit) {
    val phone = service
    // Each route flow is collected separately. With no service, lists fall back to empty and
    // single values to null.
    val routes = remember(phone) { phone?.routes }?.collectAsState()?.value.orEmpty()
    val currentRoute = remember(phone) { phone?.currentRoute }?.collectAsState()?.value
    val headsets = remember(phone) { phone?.headsets }?.collectAsState()?.value.orEmpty()
    val savedHeadset = remember(phone) { phone?.savedHeadset }?.collectAsState()?.value
    val savedBuiltIn = remember(phone) { phone?.builtInPreference }?.collectAsState()?.value
    // BLUETOOTH_CONNECT is a runtime permission from API 31 on; earlier it is granted at install.
    fun bluetoothGranted() = Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
        ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
    // Checked once when first composed and then only after a permission result, so a grant made in
    // system settings shows only after this selector is composed again.
    var bluetoothAllowed by remember { mutableStateOf(bluetoothGranted()) }
    // The result boolean is ignored and the permission is checked again, which also covers a
    // system that returns without showing a dialog.
    val bluetoothPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { bluetoothAllowed = bluetoothGranted() }
    // Every choice goes to the service; a missing service or a refused change shows as status.
    val launchAudioChange: (suspend () -> Unit) -> Unit = { action ->
        lifecycleScope.launch {
            // CancellationException is rethrown so cancellation of the scope still propagates.
            // Anything else, including error("Phone unavailable") from a missing service, becomes
            // the status message.
            try { action() } catch (e: kotlinx.coroutines.CancellationException) { throw e } catch (_: Exception) { status.value = "Audio did not change · Choose audio" }
        }
    }
    // Used outside a call, so permissionStatus is null, routePending is false and idleSelection is
    // true. Choices are saved as preferences for the next call.
    CallAudioSelector(
        endpoints = routes,
        current = currentRoute,
        bluetoothAllowed = bluetoothAllowed,
        permissionStatus = null,
        routePending = false,
        feedback = feedback,
        onPermission = { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) bluetoothPermission.launch(Manifest.permission.BLUETOOTH_CONNECT) },
        onSettings = { runCatching { startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null))) } },
        onSelect = { endpoint -> launchAudioChange { RouteEndpointAction(endpoint).invoke(service ?: error("Phone unavailable")) } },
        onDismiss = onDismiss,
        connectedHeadsets = headsets,
        preferredHeadset = savedHeadset,
        onPreferHeadphones = { route -> launchAudioChange { RouteHeadsetAction(route).invoke(service ?: error("Phone unavailable")) } },
        onBluetoothSettings = { runCatching { startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS)) } },
        idleSelection = true,
        savedBuiltIn = savedBuiltIn,
        onPreferBuiltIn = { type -> launchAudioChange { PreferBuiltInAction(this, type).invoke() } },
    )
}

@Composable
private fun OrderedPhoneActivity.SoundSettings(feedback: () -> Unit) {
    // The feedback helpers read sound and vibration; the preferences keep them across launches.
    SwitchRow("Key sound", "Click when a key is pressed", sound.value) {
        // State first, then the preference, then feedback. Turning key sound on therefore clicks
        // at once, while turning it off is silent, because the feedback reads the new value.
        sound.value = it
        preferences.edit().putBoolean("keySound", it).apply()
        feedback()
    }
    SwitchRow("Key vibration", "Vibrate when a key is pressed", vibration.value) {
        vibration.value = it
        preferences.edit().putBoolean("keyVibration", it).apply()
        feedback()
    }
    // callActive reports whether the bound service's call is in a live phase, and the selector
    // receives that.
    ClickToneSelector(touch, callActive())
}

@Composable
private fun OrderedPhoneActivity.PermissionSettings(feedback: () -> Unit) {
    // Remembered so that the resume effect can update it. It starts from the activity's current
    // answer.
    var micGranted by remember { mutableStateOf(micAllowed) }
    // A permission dialog or the system settings pause the activity, so the microphone grant is
    // reread on resume; the activity itself refreshes notificationsAllowed then.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { micGranted = micAllowed }
    val notificationsGranted = notificationsAllowed
    // The result callback is empty. The new grant shows up through notificationsAllowed when the
    // activity resumes after the dialog.
    val notificationPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }
    // runCatching swallows a failure to open the settings page, and the trailing Unit makes the
    // lambda's type () -> Unit.
    val appSettings = { runCatching { startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null))) }; Unit }
    SettingRow("Microphone", if (micGranted) "Allowed" else "Needed to place and answer calls", '\ue029') {
        feedback()
        // When granted, the row opens the app's settings page, where the grant can be changed.
        // Otherwise it asks through the activity's microphone launcher.
        if (micGranted) appSettings() else microphone.launch(Manifest.permission.RECORD_AUDIO)
    }
    SettingRow("Notifications", if (notificationsGranted) "Allowed" else "Needed to ring for incoming calls", '\ue7f4') {
        feedback()
        // Below API 33 there is no runtime prompt, only the app's settings page.
        if (!notificationsGranted && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Reached only when notifications are denied on API 33 or later. A granted permission,
            // on any API level, opens the settings page instead.
            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            appSettings()
        }
    }
}

@Composable
private fun OrderedPhoneActivity.UpdateSettings(feedback: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Remembered without keys, so one installer lives as long as this section stays composed.
    val installer = remember { UpdateInstaller(this) }
    // No configuration exists for the update server, so the client stays not configured.
    val client = remember(installer) {
        // The client gets the composition scope, so its work ends with the DisposableEffect below
        // once the section leaves the screen.
        UpdateClient(
            context = this,
            scope = scope,
            tokenProvider = { publicAccess() },
            identityProvider = { updateIdentityOf(installer) },
            archiveVerifier = { file, release, identity -> verifyUpdateArchive(installer, file, release, identity) },
            // Treated as an active call when the call service is not bound.
            isCallActive = { service?.updateCallActive() ?: true },
        )
    }
    // UpdateClientDisposable releases the client when this section leaves composition or the
    // client instance changes.
    DisposableEffect(client) { UpdateClientDisposable(client) }
    // Empty when the package lookup fails or versionName is null.
    val version = remember { runCatching { packageManager.getPackageInfo(packageName, 0).versionName }.getOrNull().orEmpty() }
    UpdatesSection(
        controller = client.controller,
        currentVersion = version,
        callActive = callActive(),
        installStatus = installStatus.value,
        installPending = installPending.value,
        feedback = feedback,
        onInstall = { ready ->
            if (!installPending.value) {
                // Set before launching, so a second install tap returns at the check above. The
                // task gets installPending together with installStatus.
                installPending.value = true
                // Runs on lifecycleScope rather than the composition scope, so leaving the Updates
                // section does not cancel an install in progress.
                lifecycleScope.launch { UpdateInstallTask(installer, this@UpdateSettings, ready, installStatus, installPending).run() }
            }
        },
    )
}
