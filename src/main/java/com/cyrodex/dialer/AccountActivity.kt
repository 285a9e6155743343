/*
 * Lets the user enter, save, connect, import and delete one SIP account on a single Compose form.
 * The activity keeps every form value and progress flag as a MutableState, and each button
 * launches a suspend routine in the composition's scope with the holders it needs as arguments.
 * The busy, waiting and starting flags together gate the form: fields and the Save, Connect,
 * Import and Delete buttons are enabled only while all three are false. A second effect watches
 * waiting and runs importFlow each time it turns true, ending the PC session if the screen goes
 * away mid-import. CallService is bound in onCreate and unbound in onDestroy with the same
 * connection object.
 */
package com.cyrodex.dialer

import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.os.Bundle
import android.os.IBinder
import android.view.View
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.cyrodex.dialer.security.UsbProvisioning
import com.cyrodex.dialer.telephony.CallService
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The saved-account summary lines, built from the form's current values.
 */
internal fun accountFields(
    provider: MutableState<String>,
    server: MutableState<String>,
    username: MutableState<String>,
    authUsername: MutableState<String>,
    port: MutableState<String>,
    transport: MutableState<String>,
): List<String> = listOfNotNull(
    "Provider: ${provider.value}",
    "Server: ${server.value}:${port.value} · ${transport.value}",
    "Username: ${username.value}",
    authUsername.value.takeIf { it.isNotBlank() }?.let { "Auth username: $it" },
)

class AccountActivity : ComponentActivity() {
    // Set from the binder when the bound CallService connects and cleared again on disconnect, so
    // it is null before the first connection and any reader must allow for that.
    var service: CallService? = null
    // Lazy, because UsbProvisioning reads noBackupFilesDir, which needs the attached context.
    val receiver by lazy { UsbProvisioning(this) }
    // Loaded on the IO dispatcher by the start-up effect and closed in onDestroy.
    internal val touch by lazy { TouchFeedback(this) }
    // Opens the same "phone-ui" preferences file as OrderedPhoneActivity, so the keySound and
    // keyVibration values read for feedback here are the ones set on the phone screen.
    internal val preferences: SharedPreferences by lazy { getSharedPreferences("phone-ui", MODE_PRIVATE) }

    // Each flag marks an operation in progress; idle, computed in setContent, is true only when
    // all three are false, and the form's inputs are enabled only then.
    internal val busy = mutableStateOf(false)
    internal val waiting = mutableStateOf(false)
    internal val starting = mutableStateOf(false)
    // When true, the Saved account block lists savedFields and the password field's placeholder
    // says the saved password is kept.
    internal val saved = mutableStateOf(false)
    // Shown as a line under the password field; a blank value takes no space at all.
    internal val status = mutableStateOf("")
    // Starting form values, in place until the start-up effect hands these holders to
    // loadSavedAccount.
    internal val provider = mutableStateOf("MessageNet")
    internal val server = mutableStateOf("sip.messagenet.it")
    // Kept as text, so the field can hold any typed characters; the Number keyboard type only
    // changes which keyboard is offered and does not filter input.
    internal val port = mutableStateOf("5060")
    internal val username = mutableStateOf("")
    internal val authUsername = mutableStateOf("")
    // Must equal one of the radio options TCP, UDP or TLS to show as selected; any other value
    // leaves all three radio buttons unselected.
    internal val transport = mutableStateOf("TCP")
    // Starts empty and is not passed to loadSavedAccount; only the save, import and delete
    // routines receive this holder.
    internal val password = mutableStateOf("")
    internal val savedFields = mutableStateOf(emptyList<String>())

    // The same object must reach bindService in onCreate and unbindService in onDestroy, since the
    // connection is matched by identity.
    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            // Expects CallService to return its LocalBinder; any other binder type would fail this
            // cast with a ClassCastException.
            service = (binder as CallService.LocalBinder).service
        }

        // Android calls this only when the connection is lost, not after unbindService, so service
        // stays null until the system reconnects.
        override fun onServiceDisconnected(name: ComponentName?) {
            service = null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // BIND_AUTO_CREATE starts the service if it is not running; the binder arrives later
        // through onServiceConnected on the main thread, so nothing composed below can assume
        // service is set.
        bindService(Intent(this, CallService::class.java), connection, BIND_AUTO_CREATE)
        setContent {
            val scope = rememberCoroutineScope()
            val view = LocalView.current
            // Read during composition, so any flag turning true recomposes the form and disables
            // its inputs at once.
            val idle = !busy.value && !waiting.value && !starting.value

            // Keyed on Unit, so it runs once per composition: TouchFeedback.load runs on the IO
            // dispatcher, and after withContext returns, loadSavedAccount runs back on the
            // composition's dispatcher with the form holders.
            LaunchedEffect(Unit) {
                withContext(Dispatchers.IO) { touch.load() }
                loadSavedAccount(this@AccountActivity, saved, provider, server, username, authUsername, port, transport, savedFields, status)
            }
            // Polls for the PC's envelope each time waiting turns on. importFlow clears waiting itself
            // before it fills the form, so that change must not cancel it.
            LaunchedEffect(Unit) {
                // snapshotFlow emits when waiting changes and filter passes only true; collect
                // runs importFlow to the end before it reacts to any later change, so one import
                // runs at a time.
                snapshotFlow { waiting.value }.filter { it }.collect {
                    // Cancellation must be caught before the general Exception branch because
                    // CancellationException is itself an Exception; otherwise leaving the screen
                    // would be reported as a failed import.
                    try {
                        importFlow(this@AccountActivity, waiting, saved, status, provider, server, username, authUsername, port, transport, password, savedFields)
                    } catch (cancelled: CancellationException) {
                        // Leaving the screen while still waiting ends the PC session as well.
                        if (waiting.value) withContext(NonCancellable + Dispatchers.IO) { cancelProvisioningAfterCancel(this@AccountActivity) }
                        // Rethrown so the cancelled effect ends instead of carrying on with the
                        // collection.
                        throw cancelled
                    } catch (error: Exception) {
                        // Any other failure goes to failAndCancelProvisioning on the IO
                        // dispatcher, then waiting is cleared, which re-enables the form and lets
                        // a later Import turn waiting true again and restart polling.
                        withContext(Dispatchers.IO) { failAndCancelProvisioning(this@AccountActivity, error) }
                        waiting.value = false
                        status.value = "Import failed · Try again"
                    }
                }
            }

            // Fixed dark palette; only the listed roles are set, and every other role keeps the
            // darkColorScheme default.
            val colors = darkColorScheme(
                primary = Color(0xFFB08AE0), onPrimary = Color(0xFF21192C),
                background = Color(0xFF191A1F), onBackground = Color(0xFFEDECF2),
                surface = Color(0xFF24252C), onSurface = Color(0xFFEDECF2),
                onSurfaceVariant = Color(0xFFC8C3D2), error = Color(0xFFFFB4AB),
                outline = Color(0xFF595561)
            )
            MaterialTheme(colorScheme = colors) {
                Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background, contentColor = MaterialTheme.colorScheme.onBackground) {
                    // safeDrawing insets keep the header and form clear of the system bars and
                    // display cutouts.
                    Column(
                        modifier = Modifier
                            .windowInsetsPadding(WindowInsets.safeDrawing)
                            .fillMaxSize()
                    ) {
                        // ::finish closes this screen; the header's tap feedback is built by
                        // feedbackAction from touch, the host view and the shared preferences.
                        TopBackHeader(onBack = ::finish, title = "SIP account", feedback = feedbackAction(touch, view, preferences), modifier = Modifier.padding(horizontal = 12.dp))
                        // weight(1f) gives the scrolling form all height left under the header,
                        // and imePadding placed before verticalScroll shrinks the scroll viewport
                        // so the keyboard does not cover the field being edited.
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .weight(1f)
                                .imePadding()
                                .verticalScroll(rememberScrollState())
                                .padding(horizontal = 28.dp, vertical = 24.dp),
                            verticalArrangement = Arrangement.spacedBy(14.dp)
                        ) {
                            // The summary lines come straight from savedFields and are drawn only
                            // while saved is true.
                            if (saved.value) {
                                Text("Saved account", style = MaterialTheme.typography.titleMedium)
                                savedFields.value.forEach { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant) }
                            }
                            AccountField("Provider", provider, idle)
                            AccountField("Server", server, idle, KeyboardType.Uri)
                            AccountField("Username", username, idle)
                            AccountField("Auth username", authUsername, idle)
                            AccountField("Port", port, idle, KeyboardType.Number)
                            Text("Transport", color = MaterialTheme.colorScheme.onSurfaceVariant)
                            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                                // The whole row is the click target through selectable, so each
                                // RadioButton gets onClick = null and does not handle the tap a
                                // second time.
                                listOf("TCP", "UDP", "TLS").forEach { option ->
                                    Row(
                                        Modifier.selectable(selected = transport.value == option, enabled = idle, onClick = { transport.value = option }),
                                        verticalAlignment = Alignment.CenterVertically
                                    ) {
                                        RadioButton(selected = transport.value == option, onClick = null, enabled = idle)
                                        Text(option)
                                    }
                                }
                            }
                            // Unlike AccountField it masks the input and shows a placeholder, and
                            // only when an account is saved.
                            OutlinedTextField(
                                password.value,
                                { password.value = it },
                                Modifier.fillMaxWidth(),
                                enabled = idle,
                                singleLine = true,
                                shape = RoundedCornerShape(12.dp),
                                label = { Text("Password") },
                                // An empty password keeps the saved one (accountSaveRoutine).
                                placeholder = { if (saved.value) Text("Saved password kept") },
                                visualTransformation = PasswordVisualTransformation(),
                                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password)
                            )
                            if (status.value.isNotBlank()) Text(status.value, color = MaterialTheme.colorScheme.onSurfaceVariant)
                            // Launched in the rememberCoroutineScope scope, so leaving the screen
                            // cancels a save that has not finished; the routine receives every
                            // form holder and all three flags.
                            Button(
                                onClick = { scope.launch { accountSaveRoutine(this@AccountActivity, busy, waiting, starting, server, port, provider, username, transport, password, saved, status, authUsername, savedFields) } },
                                modifier = Modifier.fillMaxWidth(),
                                enabled = idle,
                                shape = RoundedCornerShape(12.dp)
                            ) { Text("Save") }
                            // Connect receives only the three flags and the status holder, none of
                            // the form fields.
                            OutlinedButton(
                                onClick = { scope.launch { connectAccount(busy, waiting, starting, status) } },
                                modifier = Modifier.fillMaxWidth(),
                                enabled = idle,
                                shape = RoundedCornerShape(12.dp)
                            ) { Text("Connect") }
                            // While waiting, the Import button is replaced by Cancel import, which
                            // has no enabled argument and stays tappable even though idle is
                            // false.
                            if (waiting.value) {
                                // busy is set before the coroutine starts so the form stays
                                // disabled during the cancel; runCatching discards any failure of
                                // cancelImport, so resetting busy and status is left entirely to
                                // cancelImport.
                                OutlinedButton(
                                    onClick = {
                                        // Clearing waiting stops the polling; cancelImport then removes the session.
                                        waiting.value = false
                                        busy.value = true
                                        scope.launch { runCatching { cancelImport(status, busy) } }
                                    },
                                    modifier = Modifier.fillMaxWidth(),
                                    shape = RoundedCornerShape(12.dp)
                                ) { Text("Cancel import") }
                            } else {
                                // The polling effect above starts importFlow only when waiting
                                // turns true, and this action receives that holder along with
                                // busy, starting and status.
                                OutlinedButton(
                                    onClick = { scope.launch { importAccountAction(this@AccountActivity, busy, waiting, starting, status) } },
                                    modifier = Modifier.fillMaxWidth(),
                                    enabled = idle,
                                    shape = RoundedCornerShape(12.dp)
                                ) { Text("Import from PC") }
                            }
                            // Delete receives the saved flag and the password holder, but not the
                            // other form fields.
                            OutlinedButton(
                                onClick = { scope.launch { deleteAccountAction(this@AccountActivity, busy, waiting, starting, saved, password, status) } },
                                modifier = Modifier.fillMaxWidth(),
                                enabled = idle,
                                shape = RoundedCornerShape(12.dp)
                            ) { Text("Delete account") }
                        }
                    }
                }
            }
        }
    }

    // Unbinds with the connection object bound in onCreate and closes TouchFeedback before the
    // base class finishes teardown.
    override fun onDestroy() {
        unbindService(connection)
        touch.close()
        super.onDestroy()
    }

    // Plain read and write helpers over the screen's state holders, so code outside the
    // composition can change the same MutableState objects the form observes.
    companion object {
        fun readWaiting(waiting: MutableState<Boolean>): Boolean = waiting.value
        fun writeWaiting(waiting: MutableState<Boolean>, value: Boolean) { waiting.value = value }
        fun writeStatus(status: MutableState<String>, value: String) { status.value = value }
        fun writeSaved(saved: MutableState<Boolean>, value: Boolean) { saved.value = value }
        fun writeProvider(provider: MutableState<String>, value: String) { provider.value = value }
        fun writeServer(server: MutableState<String>, value: String) { server.value = value }
        fun writeUsername(username: MutableState<String>, value: String) { username.value = value }
        fun writeAuthUsername(authUsername: MutableState<String>, value: String) { authUsername.value = value }
        fun writePort(port: MutableState<String>, value: String) { port.value = value }
        fun writeTransport(transport: MutableState<String>, value: String) { transport.value = value }
        fun writePassword(password: MutableState<String>, value: String) { password.value = value }
        fun writeSavedFields(savedFields: MutableState<List<String>>, value: List<String>) { savedFields.value = value }

        /**
         * Forwards to the top-level accountFields. For provider P, server host, port 5060,
         * transport UDP and a blank auth username it returns three lines, the second being
         * "Server: host:5060 · UDP"; a non-blank auth username adds a fourth line, because
         * listOfNotNull drops only the null entry.
         */
        fun accountFields(
            provider: MutableState<String>,
            server: MutableState<String>,
            username: MutableState<String>,
            authUsername: MutableState<String>,
            port: MutableState<String>,
            transport: MutableState<String>,
        ): List<String> = com.cyrodex.dialer.accountFields(provider, server, username, authUsername, port, transport)

        /**
         * Plays the key feedback; unset preferences default to true, as in TopBackHeader.
         */
        fun feedback(touch: TouchFeedback, view: View?, preferences: SharedPreferences) {
            // A null view skips both sound and vibration; otherwise both flags are read fresh from
            // preferences on every tap.
            if (view != null) touch.play(view, preferences.getBoolean("keySound", true), preferences.getBoolean("keyVibration", true))
        }
    }
}

/**
 * One labelled single-line form field bound to a state holder.
 */
@Composable
private fun AccountField(label: String, state: MutableState<String>, enabled: Boolean, type: KeyboardType = KeyboardType.Text) {
    // Each field is single-line and stays enabled only while the caller's flag allows; the
    // keyboard type changes the keyboard shown but not the text accepted.
    OutlinedTextField(
        state.value,
        { state.value = it },
        Modifier.fillMaxWidth(),
        enabled = enabled,
        singleLine = true,
        shape = RoundedCornerShape(12.dp),
        label = { Text(label) },
        keyboardOptions = KeyboardOptions(keyboardType = type)
    )
}
