/*
 * Builds the voicemail settings screen and the helpers its buttons use to play greetings and
 * mailbox messages. The composable remembers state holders for the account, the greeting choice,
 * the fetched snapshot and a single MediaPlayer; rememberUpdatedState copies let click handlers
 * compare what they captured with what the screen shows when they run. Effects drive reloading: a
 * resume counter rereads the saved account, and a new binding or adapter refetches and validates
 * the mailbox. playMessage checks that the message is still current before fetching, before
 * playing and after preparing, then hands the file to preview, which shares the one player state
 * with stop.
 */
package com.cyrodex.dialer

import android.content.Context
import android.media.MediaPlayer
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.cyrodex.dialer.core.CallHistoryDate
import com.cyrodex.dialer.core.IncomingAvailability
import com.cyrodex.dialer.core.MailboxBinding
import com.cyrodex.dialer.core.MailboxNotConnected
import com.cyrodex.dialer.core.SharedMailboxAdapter
import com.cyrodex.dialer.core.SharedVoicemail
import com.cyrodex.dialer.core.UnconfiguredMailboxAdapter
import com.cyrodex.dialer.core.VoicemailMessage
import com.cyrodex.dialer.core.VoicemailSnapshot
import com.cyrodex.dialer.security.SecretStore
import com.cyrodex.dialer.voicemail.VoicemailDraftStore
import java.io.File
import java.time.Instant
import java.time.ZoneId
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Voicemail part of the settings: the greeting kept on this phone for the saved SIP account, and
 * the messages of the shared mailbox. The app has no mailbox adapter besides
 * UnconfiguredMailboxAdapter, so the mailbox reads as not connected.
 */
@Composable
internal fun OrderedPhoneActivity.VoicemailSection(
    adapter: SharedMailboxAdapter = remember { UnconfiguredMailboxAdapter() },
) {
    // Passed to helpers so that later work can confirm the screen is still resumed before it
    // plays.
    val owner = LocalLifecycleOwner.current
    val view = LocalView.current
    // Work launched here is cancelled when the section leaves composition.
    val scope = rememberCoroutineScope()
    val store = remember { VoicemailDraftStore(this) }
    // Set by playMessage for its whole fetch and prepare. Together with choosing it makes idle
    // false, which disables every button except Call back.
    val busy = remember { mutableStateOf(false) }
    val choosing = remember { mutableStateOf(false) }
    // The player that is playing now, or null. The completion, error and call watchers in preview
    // compare it by identity.
    val player = remember { mutableStateOf<MediaPlayer?>(null) }
    // Holds the result of greetingScope, or null when no account is saved or the read failed. The
    // binding is built from it, so a change here refetches the mailbox.
    val accountScope = remember { mutableStateOf<String?>(null) }
    // Compared with accountScope to enable Save, so a candidate is saved only under the account it
    // was chosen for.
    val decisionScope = remember { mutableStateOf<String?>(null) }
    val candidate = remember { mutableStateOf<VoicemailDraftStore.Candidate?>(null) }
    val draft = remember { mutableStateOf<VoicemailDraftStore.Draft?>(null) }
    val greetingStatus = remember { mutableStateOf<String?>(null) }
    // The last validated listing. snapshotAccount records the account it was fetched for, and
    // stale marks it as not current while a refetch runs or after a fetch fails.
    val snapshot = remember { mutableStateOf<VoicemailSnapshot?>(null) }
    val snapshotAccount = remember { mutableStateOf<String?>(null) }
    val stale = remember { mutableStateOf(false) }
    val mailboxStatus = remember { mutableStateOf<String?>(null) }
    // Incremented on each ON_RESUME. As the key of the first LaunchedEffect it reruns the account
    // read.
    val resumed = remember { mutableIntStateOf(0) }
    // With no service or no state the phase reads as "idle".
    val phase = service?.state?.collectAsState()?.value?.phase ?: "idle"
    // Launched work reads activeNow.value and gets the current call state, not the state at launch
    // time.
    val activeNow = rememberUpdatedState(IncomingAvailability.active(phase))
    // The account itself is the mailbox; there is no binding without a saved account.
    val binding = accountScope.value?.let { MailboxBinding(it, it) }
    // binding and adapter get the same treatment, so currentMessage can compare the captured
    // values with the current ones.
    val bindingNow = rememberUpdatedState(binding)
    val adapterNow = rememberUpdatedState(adapter)
    val feedback = { OrderedPhoneActivity.triggerFeedback(touch, view, sound, vibration) }
    val shape = RoundedCornerShape(12.dp)

    // Read again on every resume, since the account may be changed in another screen.
    LaunchedEffect(resumed.intValue) {
        // Runs on IO because it reads the stored credentials. Malformed JSON or a missing username
        // or server field leaves accountScope null, which disables Choose greeting and removes the
        // binding.
        accountScope.value = withContext(Dispatchers.IO) { runCatching { greetingScope(this@VoicemailSection) }.getOrNull() }
        // The account's saved greeting is shown and previewed until another one is saved.
        draft.value = accountScope.value?.let { store.saved(it) }
    }
    // Restarts whenever binding or adapter changes, including a change of accountScope; the
    // restart cancels a fetch still in progress.
    LaunchedEffect(binding, adapter) {
        // The shown list stays until the new one arrives, but no message of it is current meanwhile.
        stale.value = true
        // Without an account the list is cleared, and stale stays true.
        val bound = binding ?: run { snapshot.value = null; return@LaunchedEffect }
        try {
            // An exception from fetch or validate that is neither of the first two kinds reaches
            // the last branch.
            val fetched = SharedVoicemail.validate(bound, adapter.fetch(bound))
            snapshot.value = fetched
            // Lets currentMessage require the snapshot to belong to the account that is saved now.
            snapshotAccount.value = bound.accountId
            stale.value = false
            mailboxStatus.value = null
        } catch (cause: CancellationException) {
            // Rethrown so that cancelling the effect on a key change is not reported as a load
            // failure.
            throw cause
        } catch (_: MailboxNotConnected) {
            // The list is cleared, and stale stays true.
            snapshot.value = null
            mailboxStatus.value = "Shared mailbox not connected"
        } catch (_: Exception) {
            // The previous list stays on screen but stale stays true, so currentMessage rejects
            // its messages until a fetch succeeds.
            mailboxStatus.value = "Unable to load voicemail"
        }
    }

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // stop and preview take this scope as an argument, and it is passed through to them
        // unchanged.
        val columnScope = this
        // OpenDocument gives null when the picker is cancelled, and in that case nothing happens.
        val chooser = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
            if (uri != null) scope.launch {
                chooseGreeting(
                    this@VoicemailSection, store, uri, owner, choosing, player, columnScope, candidate,
                    activeNow, decisionScope, greetingStatus,
                )
            }
        }
        // Registered again whenever owner changes. The dispose result is whatever
        // VoicemailDisposeEffect returns for this observer, player, candidate and store.
        DisposableEffect(owner) {
            val observer = LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_PAUSE) stop(player, columnScope)
                if (event == Lifecycle.Event.ON_RESUME) resumed.intValue++
            }
            owner.lifecycle.addObserver(observer)
            VoicemailDisposeEffect(owner, observer, player, columnScope, candidate, store)
        }

        // candidate is checked before draft, so when a greeting is saved and a new one is picked,
        // the pick is reported.
        Text(
            when {
                candidate.value != null -> "New greeting chosen"
                draft.value != null -> "Greeting saved on this phone"
                else -> "No greeting chosen"
            },
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        greetingStatus.value?.let { Text(it) }
        // idle is false while either a play or preview is busy or the picker flow is choosing.
        val idle = !busy.value && !choosing.value
        // The picker offers audio/mpeg files only, and it needs a saved account so the choice has
        // a scope.
        OutlinedButton(
            onClick = { feedback(); chooser.launch(arrayOf("audio/mpeg")) },
            modifier = Modifier.fillMaxWidth(),
            enabled = idle && accountScope.value != null,
            shape = shape,
        ) { Text("Choose greeting") }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TextButton(
                onClick = {
                    feedback()
                    scope.launch {
                        // Enabled when there is a candidate or a saved draft; previewGreeting
                        // decides which of them plays.
                        previewGreeting(
                            busy, accountScope, this@VoicemailSection, candidate, store, draft, activeNow, player,
                            columnScope, scope, owner, greetingStatus,
                        )
                    }
                },
                enabled = idle && (candidate.value != null || draft.value != null),
            ) { Text("Preview") }
            // Enabled only when there is a candidate and decisionScope equals the account saved
            // now.
            TextButton(
                onClick = {
                    feedback()
                    val save = SaveGreetingAction(
                        store, busy, player, columnScope, accountScope, this@VoicemailSection, candidate, draft,
                        greetingStatus,
                    )
                    scope.launch { save(this) }
                },
                enabled = idle && candidate.value != null && decisionScope.value == accountScope.value,
            ) { Text("Save") }
            // Stops playback and clears the candidate in state at once, so the buttons update
            // before the file is removed.
            TextButton(
                onClick = {
                    feedback()
                    stop(player, columnScope)
                    candidate.value?.let { value ->
                        candidate.value = null
                        // Discarded on its own IO scope, like the discard when leaving the section.
                        val cleanup = CoroutineScope(Dispatchers.IO)
                        // This scope is not tied to composition, so the discard finishes even if
                        // the section leaves.
                        cleanup.launch { discardCandidate(store, value, cleanup) }
                    }
                },
                enabled = idle && candidate.value != null,
            ) { Text("Discard") }
        }

        // Shows fetch errors as well as "Message unavailable" from playMessage; that status also
        // reveals Retry.
        mailboxStatus.value?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant) }
        val verified = snapshot.value
        // Messages are listed only when there is both a validated snapshot and a binding. After a
        // failed refetch the old snapshot is still shown here.
        if (verified != null && binding != null) {
            if (verified.messages.isEmpty()) Text("No voicemail", color = MaterialTheme.colorScheme.onSurfaceVariant)
            // Listed again whenever busy or the player changes, so a file cached by the last play is
            // offered even when a whole fetch ran between two frames.
            val messageFiles = remember(busy.value, player.value) {
                // listFiles gives null when the directory does not exist, and that becomes an
                // empty list.
                File(cacheDir, "voicemail-messages").listFiles()?.toList().orEmpty()
            }
            val messages = verified.messages
            // weight(1f) gives the list the remaining height of the Column.
            LazyColumn(Modifier.fillMaxWidth().weight(1f)) {
                // The key lambda reads providerMessageId from each message, and every item's
                // content type is null.
                items(
                    count = messages.size,
                    key = VoicemailItemKey({ (it as VoicemailMessage).providerMessageId }, messages),
                    contentType = VoicemailItemContentType(VoicemailNullContentType, messages),
                ) { index ->
                    val message = messages[index]
                    Column(Modifier.fillMaxWidth()) {
                        // For example, an unread message from a blank number reads "● Unknown
                        // caller".
                        Text(
                            (if (message.isUnread) "● " else "") + message.callerNumber.ifBlank { "Unknown caller" },
                            style = MaterialTheme.typography.titleMedium,
                        )
                        // Formatted against the current time in the device zone and followed by
                        // the duration; a 42-second message ends with "· 42 s".
                        Text(
                            CallHistoryDate.format(message.receivedAt, ZoneId.systemDefault(), Instant.now()) +
                                " · ${message.durationSeconds} s",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Needs a callable number and no active call. The number callback sets
                            // placingCall and then launches placeCall on the activity's
                            // lifecycleScope, so the call is not cancelled when this composition
                            // ends.
                            TextButton(
                                onClick = VoicemailCallAction(
                                    feedback, scope, player, columnScope, message,
                                    { number ->
                                        placingCall.value = true
                                        lifecycleScope.launch {
                                            placeCall(
                                                true, number, this@VoicemailSection, selectedContactId,
                                                navigationDestination, this@VoicemailSection.number, status, saved,
                                                placingCall,
                                            )
                                        }
                                    },
                                    binding, adapter, verified, owner, mailboxStatus, accountScope,
                                    this@VoicemailSection, bindingNow, adapterNow, snapshot, snapshotAccount, stale,
                                    activeNow,
                                ),
                                enabled = SharedVoicemail.callable(message) != null && !activeNow.value,
                            ) { Text("Call back") }
                            // Passes messageFiles, so a cached file that verifies is played
                            // without fetching again.
                            TextButton(
                                onClick = PlayMessageAction(
                                    feedback, player, columnScope, scope, adapter, message, messageFiles,
                                    this@VoicemailSection, busy, binding, verified, owner, accountScope, bindingNow,
                                    adapterNow, snapshot, snapshotAccount, stale, activeNow, mailboxStatus,
                                ),
                                enabled = !busy.value && !activeNow.value,
                            ) { Text("Play") }
                            // Offered after a failed play or call back; it fetches the audio again.
                            if (mailboxStatus.value == "Message unavailable") TextButton(
                                onClick = RetryMessageAction(
                                    feedback, scope, adapter, message, messageFiles, this@VoicemailSection, busy,
                                    binding, verified, owner, accountScope, bindingNow, adapterNow, snapshot,
                                    snapshotAccount, stale, activeNow, player, columnScope, mailboxStatus,
                                ),
                                enabled = !busy.value && !activeNow.value,
                            ) { Text("Retry") }
                        }
                    }
                }
            }
        }
    }
}

/**
 * The account a greeting belongs to: the saved SIP username at the server host, without the port
 * a stored server may carry, e.g. "alice@sip.example.it". Null when no account is saved.
 */
internal fun greetingScope(context: Context): String? {
    // When no credentials are stored, returns null before parsing anything.
    val bytes = SecretStore(context).get("sip-credentials") ?: return null
    try {
        // Malformed JSON or a missing field throws here, and the finally block still wipes the
        // bytes.
        val account = JSONObject(String(bytes, Charsets.UTF_8))
        return account.getString("username") + "@" + account.getString("server").substringBefore(':').lowercase()
    } finally {
        // Wipe the decrypted credentials once parsed.
        bytes.fill(0)
    }
}

/**
 * Throws when the saved account is no longer the one the work started for.
 */
internal fun assertAccount(context: Context, account: String) {
    // Also fails with IllegalStateException when the account has been removed, because null never
    // equals account; exceptions from greetingScope pass through.
    check(greetingScope(context) == account) { "Account changed" }
}

/**
 * Releases the player, if any; the player state is cleared first so its listeners see it ended.
 */
internal fun stop(player: MutableState<MediaPlayer?>, columnScope: ColumnScope) {
    // Does nothing when no player is set.
    val current = player.value ?: return
    // Cleared before release, so identity checks such as player.value === next in preview already
    // fail while the release runs.
    player.value = null
    current.release()
}

/**
 * Used by PlayMessageAction and behaves exactly like stop.
 */
internal fun stopPlayer(player: MutableState<MediaPlayer?>, columnScope: ColumnScope) = stop(player, columnScope)

/**
 * Plays file in place of any other playback, once recheck passes after preparing. Playback ends by
 * itself when a call becomes active.
 */
internal suspend fun preview(
    activeNow: State<Boolean>,
    player: MutableState<MediaPlayer?>,
    columnScope: ColumnScope,
    scope: CoroutineScope,
    owner: LifecycleOwner,
    status: MutableState<String?>,
    file: File,
    recheck: suspend () -> Unit,
) {
    // Stopped first so that the old playback ends while the new file prepares.
    stop(player, columnScope)
    val next = MediaPlayer()
    try {
        // setDataSource and the blocking prepare run on IO; the player itself was created on the
        // caller's thread.
        withContext(Dispatchers.IO) {
            next.setDataSource(file.path)
            next.prepare()
        }
        // Runs after the slow prepare. For messages it is the playMessage lookup, which throws if
        // the message is no longer current.
        recheck()
        // Refuses to start during an active call or when the screen is not resumed.
        check(!activeNow.value && owner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
    } catch (cause: Throwable) {
        // On any failure, cancellation included, the unused player is released and the error goes
        // to the caller.
        next.release()
        throw cause
    }
    // Another playback may have started while this one was prepared.
    stop(player, columnScope)
    // Listeners act only while this player is still current, so a late callback from a replaced
    // player does nothing.
    next.setOnCompletionListener { if (player.value === it) stop(player, columnScope) }
    next.setOnErrorListener { failed, _, _ ->
        if (player.value === failed) {
            stop(player, columnScope)
            status.value = "Playback unavailable"
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call the
        // completion listener.
        true
    }
    player.value = next
    next.start()
    // Waits until a call becomes active or another player takes this one's place. Because it runs
    // in scope, it ends with that scope.
    scope.launch {
        snapshotFlow { activeNow.value || player.value !== next }.first { it }
        // Stops only in the call case. If player B has replaced this player A, B keeps playing.
        if (player.value === next) stop(player, columnScope)
    }
}

/**
 * Returns message if it is still current: same account, binding, adapter and verified snapshot as
 * the screen shows now, the snapshot not stale, the screen resumed and no call active. Throws
 * otherwise.
 */
internal suspend fun currentMessage(
    binding: MailboxBinding,
    adapter: SharedMailboxAdapter,
    verified: VoicemailSnapshot,
    owner: LifecycleOwner,
    accountScope: MutableState<String?>,
    context: Context,
    bindingNow: State<MailboxBinding?>,
    adapterNow: State<SharedMailboxAdapter?>,
    snapshotNow: State<VoicemailSnapshot?>,
    snapshotAccount: MutableState<String?>,
    stale: MutableState<Boolean>,
    activeNow: State<Boolean>,
    message: VoicemailMessage,
): VoicemailMessage {
    // The checks run in this order, and each failure throws IllegalStateException, which
    // playMessage catches as a general Exception.
    val account = accountScope.value ?: error("Account required")
    withContext(Dispatchers.IO) { assertAccount(context, account) }
    // The adapter is compared by identity, the binding and snapshot by equality.
    check(bindingNow.value == binding && adapterNow.value === adapter && snapshotNow.value == verified)
    // stale is true from the moment a refetch starts, so a message checked during a refetch fails
    // here.
    check(snapshotAccount.value == account && !stale.value && message in verified.messages)
    check(!activeNow.value && owner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
    return message
}

/**
 * Gets the message's audio and plays it. With reuseCachedAudio a cached file whose bytes match
 * the message's digest is played again; otherwise the audio is fetched from the mailbox, verified
 * and cached. The message must be current before the fetch, before playing and once prepared.
 */
internal fun playMessage(
    coroutineScope: CoroutineScope,
    adapter: SharedMailboxAdapter,
    message: VoicemailMessage,
    messageFiles: List<File>,
    context: Context,
    busyState: MutableState<Boolean>,
    binding: MailboxBinding,
    verified: VoicemailSnapshot,
    owner: LifecycleOwner,
    accountScopeState: MutableState<String?>,
    bindingNow: State<MailboxBinding?>,
    adapterNow: State<SharedMailboxAdapter?>,
    snapshotNow: State<VoicemailSnapshot?>,
    snapshotAccount: MutableState<String?>,
    staleState: MutableState<Boolean>,
    activeNow: State<Boolean>,
    playerState: MutableState<MediaPlayer?>,
    scope: ColumnScope,
    statusState: MutableState<String?>,
    reuseCachedAudio: Boolean,
) {
    // The same lookup runs before the fetch, again after the file is ready, and then as preview's
    // recheck after prepare.
    val lookup = VoicemailMessageLookup(
        binding, adapter, verified, owner, accountScopeState, context, bindingNow, adapterNow, snapshotNow,
        snapshotAccount, staleState, activeNow, message,
    )
    coroutineScope.launch {
        // Disables Play and Retry, and through idle the greeting buttons, until finally clears it.
        busyState.value = true
        try {
            lookup()
            // Used only with reuseCachedAudio. A file counts only if its bytes pass verifyAudio
            // for this message, and the first such file is taken.
            val cached = if (!reuseCachedAudio) null else withContext(Dispatchers.IO) {
                messageFiles.firstOrNull { it.isFile && SharedVoicemail.verifyAudio(message, it.readBytes()) }
            }
            // After this write, messageFiles is listed again because busy changes, so the next
            // Play can find the file.
            val file = cached ?: VoicemailCacheFileWriter(context, adapter.audio(binding, message), message).write()
            lookup()
            preview(activeNow, playerState, scope, coroutineScope, owner, statusState, file, lookup)
            // Cleared only after playback has started, which also hides Retry.
            statusState.value = null
        } catch (cause: CancellationException) {
            // Rethrown so that leaving the screen does not show "Message unavailable".
            throw cause
        } catch (_: Exception) {
            // Any failure, including a failed currency check, sets this status and so shows Retry
            // on every row.
            statusState.value = "Message unavailable"
        } finally {
            // Runs on cancellation too, so busy is not left set.
            busyState.value = false
        }
    }
}
