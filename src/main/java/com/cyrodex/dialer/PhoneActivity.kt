/*
 * Opens the phone screen of the dialer, but onCreate immediately starts OrderedPhoneActivity and
 * finishes this activity. The class also defines a Compose phone screen that combines a keypad, a
 * call-history list read from the Room database and a settings dialog. That screen shares state
 * with the activity: microphoneState is written by the permission callback and read by the dialog,
 * and the lazily built database is read as a Flow of calls and closed on a background thread when
 * the activity finishes. The Call button only normalizes the number and reports a status message;
 * it never places a call.
 */
package com.cyrodex.dialer

import android.Manifest
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.room.Room
import com.cyrodex.dialer.data.DialerDatabase
import com.cyrodex.dialer.data.PhoneNumbers
import java.util.concurrent.Executors

class PhoneActivity : ComponentActivity() {
  /**
   * Starts false and changes only when a RECORD_AUDIO request returns its granted flag through the
   * launcher below.
   */
  private val microphoneState = mutableStateOf(false)
  /**
   * The launcher is registered as a field initializer, during construction, so registration
   * happens before the activity reaches STARTED, as the Activity Result API requires.
   */
  private val microphone = registerForActivityResult(ActivityResultContracts.RequestPermission()) {
    microphoneState.value = it
  }
  /**
   * Built on first access, so merely creating the activity opens nothing.
   */
  private val database by lazy { Room.databaseBuilder(applicationContext, DialerDatabase::class.java, "cyrodex-dialer.db").build() }

  // This screen only forwards to OrderedPhoneActivity.
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    startActivity(Intent(this, OrderedPhoneActivity::class.java))
    finish()
  }

  @Composable
  private fun PhoneContent() {
    var digits by remember { mutableStateOf("") }
    var message by remember { mutableStateOf("") }
    var account by remember { mutableStateOf(false) }
    var checking by remember { mutableStateOf(true) }
    var settings by remember { mutableStateOf(false) }
    var history by remember { mutableStateOf(false) }
    // Until the Flow emits its first list, calls is empty, so the history tab briefly shows its
    // empty-state text.
    val calls by database.dao().calls().collectAsState(initial = emptyList())

    // Keyed on Unit, so the effect runs once each time this composable enters composition.
    // checking stays true until checkSavedAccount returns, which keeps the Call button disabled
    // and shows the checking text.
    LaunchedEffect(Unit) {
      checkSavedAccount(this@PhoneActivity, onAccount = { account = it }, onMessage = { message = it })
      checking = false
    }

    val scheme = darkColorScheme(
      primary = Color(0xFFBC9CF4),
      onPrimary = Color(0xFF241B32),
      background = Color(0xFF191A1F),
      onBackground = Color(0xFFF3EFF8),
      surface = Color(0xFF24252C),
      onSurface = Color(0xFFF3EFF8),
      onSurfaceVariant = Color(0xFFD7D0DF),
    )
    MaterialTheme(colorScheme = scheme) {
      Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background, contentColor = MaterialTheme.colorScheme.onBackground) {
        Column(
          modifier = Modifier.windowInsetsPadding(WindowInsets.safeDrawing).imePadding().verticalScroll(rememberScrollState()).padding(24.dp),
          verticalArrangement = Arrangement.spacedBy(12.dp),
          horizontalAlignment = Alignment.Start,
        ) {
          Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
              Image(
                painter = painterResource(R.drawable.cyrodex_official_r),
                contentDescription = "Official Cyrodex R",
                modifier = Modifier.size(56.dp),
              )
              Text("CyrodexOs", style = MaterialTheme.typography.titleMedium)
            }
            TextButton(onClick = { settings = true }) { Text("Settings") }
          }
          Text("Phone", style = MaterialTheme.typography.headlineMedium)
          // The status line has three cases: checking, a saved account that is not registered, or
          // no account.
          Text(if (checking) "Checking saved account…" else if (account) "SIP account saved · Not registered" else "Import your SIP account to get started", color = MaterialTheme.colorScheme.onSurfaceVariant)
          Text("Registration on hold: confirm MessageNet can keep Windows connected before enabling this phone.", color = MaterialTheme.colorScheme.onSurfaceVariant)
          Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            TextButton(onClick = { history = false }) { Text("Dialer") }
            TextButton(onClick = { history = true }) { Text("Call history") }
          }
          if (history) {
            if (calls.isEmpty()) Text("No calls recorded on this phone")
            // Only the first 30 entries appear, in the order the Flow emits them. Each row shows
            // the number with its direction and result.
            calls.take(30).forEach { call -> Surface(shape = RoundedCornerShape(12.dp)) { Column(modifier = Modifier.fillMaxWidth().padding(12.dp)) { Text(call.e164); Text("${call.direction} · ${call.result}", color = MaterialTheme.colorScheme.onSurfaceVariant) } } }
          } else {
            Text("Italy (+39)", color = MaterialTheme.colorScheme.onSurfaceVariant)
            OutlinedTextField(
              value = digits,
              // Keep only dialable characters, at most 24 of them.
              onValueChange = { input -> digits = input.filter { it in "+0123456789 " }.take(24) },
              modifier = Modifier.fillMaxWidth(),
              label = { Text("Phone number") },
              keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
              singleLine = true,
              shape = RoundedCornerShape(12.dp),
            )
            // Each string is one keypad row, and each character in it is one key. weight(1f)
            // splits the row width evenly among its three keys.
            listOf("123", "456", "789", "*0#").forEach { row ->
              Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                row.forEach { key ->
                  OutlinedButton(onClick = {
                    if (key in "0123456789") digits = (digits + key).take(24)
                    else message = "DTMF is available only during a connected call with negotiated telephone events"
                  }, modifier = Modifier.weight(1f), shape = RoundedCornerShape(12.dp)) { Text(key.toString(), style = MaterialTheme.typography.headlineSmall) }
                }
              }
            }
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
              // dropLast(1) on an empty string returns an empty string, so Delete is harmless when
              // nothing is typed.
              TextButton(onClick = { digits = digits.dropLast(1) }) { Text("Delete") }
              // Clear also resets message, which hides the status text below.
              TextButton(onClick = { digits = ""; message = "" }) { Text("Clear") }
            }
            Button(
              onClick = {
                message = try { digits = PhoneNumbers.normalize(digits, "IT") ; if (!account) "Import a SIP account in Settings first" else "Call not sent. MessageNet registration must be verified to preserve the Windows phone." } catch (_: Exception) { "Enter a valid Italian phone number or an international + number" }
              },
              modifier = Modifier.fillMaxWidth(),
              enabled = !checking,
              shape = RoundedCornerShape(12.dp),
            ) { Text("Call") }
            // A blank message hides this line, so the initial empty state shows no status.
            if (message.isNotBlank()) Text(message, color = MaterialTheme.colorScheme.onSurfaceVariant)
          }
        }
        // Closing by dismissal and closing with the Close button both just clear settings. The
        // dialog's text reads account and microphoneState at composition time.
        if (settings) AlertDialog(onDismissRequest = { settings = false }, confirmButton = { TextButton(onClick = { settings = false }) { Text("Close") } }, title = { Text("Settings") }, text = {
          Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(if (account) "SIP account saved securely. No server is required for SIP calls." else "No SIP account imported.")
            Text(if (microphoneState.value) "Microphone permission granted" else "Microphone permission required for calls")
            // The result arrives asynchronously in the callback registered above, which updates
            // microphoneState and recomposes this text.
            TextButton(onClick = { microphone.launch(Manifest.permission.RECORD_AUDIO) }) { Text("Grant Microphone") }
            // The dialog is closed before the other activity starts, so it does not reappear when
            // the user returns.
            TextButton(onClick = { settings = false; startActivity(Intent(this@PhoneActivity, AccountActivity::class.java)) }) { Text("Import or Replace SIP Account") }
            TextButton(onClick = { settings = false; startActivity(Intent(this@PhoneActivity, LoginActivity::class.java)) }) { Text("Remove SIP Profile from this Device") }
            Text("Calling, audio routes, DTMF and recording require a verified registered call. No provider registration is performed by these settings.")
          }
        })
      }
    }
  }

  override fun onDestroy() {
    // isFinishing separates a real finish from a configuration-change teardown, so the database is
    // closed only when the activity is going away for good.
    if (isFinishing) {
      val executor = Executors.newSingleThreadExecutor()
      // Closing happens off the main thread. shutdown sits in finally, so the executor's thread
      // ends even if close throws.
      executor.execute {
        try { database.close() } finally { executor.shutdown() }
      }
    }
    super.onDestroy()
  }
}
