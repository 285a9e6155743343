/*
 * Shows a sign-in screen that either enrolls the device against a server with an enrollment code
 * or opens AccountActivity when an account is already stored. All state lives in remembered values
 * inside setContent. At start, a LaunchedEffect reads the stored flags off the main thread, and
 * those flags decide whether the inputs are enabled and what the main button does. Enrollment runs
 * in the composition's coroutine scope under a time limit, and each kind of failure is turned into
 * a status message.
 */
package com.cyrodex.dialer

import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyrodex.dialer.security.SecretStore
import com.cyrodex.dialer.security.UsbProvisioning
import com.cyrodex.dialer.sync.ApiFailure
import com.cyrodex.dialer.sync.Enrollment
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/**
 * Draws a single character from the bundled icon font as text, so the caller's code point selects
 * the icon.
 */
@Composable
private fun MaterialGlyph(glyph: Char) {
    Text(glyph.toString(), fontFamily = FontFamily(Font(R.font.material_icons)), fontSize = 22.sp)
}

/**
 * Hosts the sign-in form. Its state is held with remember, not rememberSaveable, so recreating the
 * activity clears typed text and rereads the stored flags.
 */
class LoginActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The secure flag is set before any content is shown, so the window is kept out of
        // screenshots and non-secure displays from the first frame.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        setContent {
            var server by remember { mutableStateOf("") }
            var code by remember { mutableStateOf("") }
            var status by remember { mutableStateOf("") }
            var busy by remember { mutableStateOf(false) }
            var savedSip by remember { mutableStateOf(false) }
            var savedEnrollment by remember { mutableStateOf(false) }
            var help by remember { mutableStateOf(false) }
            // This scope belongs to the composition, so leaving it cancels any enrollment that is
            // still running.
            val scope = rememberCoroutineScope()

            // The effect is keyed on Unit, so it runs once each time this content enters
            // composition.
            LaunchedEffect(Unit) {
                try {
                    val saved = withContext(Dispatchers.IO) {
                        // Both stored-account checks run in one block on the IO dispatcher and
                        // come back as a pair, which keeps the disk reads off the main thread.
                        UsbProvisioning(this@LoginActivity).hasAccount() to Enrollment(SecretStore(this@LoginActivity)).hasEnrollment()
                    }
                    savedSip = saved.first
                    savedEnrollment = saved.second
                    // If both flags are set, the SIP message wins.
                    status = when {
                        savedSip -> "SIP account saved"
                        savedEnrollment -> "Device enrollment saved"
                        else -> ""
                    }
                } catch (cancelled: CancellationException) {
                    // Cancellation is rethrown so that leaving composition ends the effect
                    // quietly, instead of falling into the generic catch below.
                    throw cancelled
                } catch (_: Exception) {
                    // Any read failure leaves both flags false, so the form stays editable.
                    status = "Saved account unavailable"
                }
            }

            val colors = darkColorScheme(
                primary = Color(0xFFB08AE0), onPrimary = Color(0xFF21192C),
                background = Color(0xFF191A1F), onBackground = Color(0xFFEDECF2),
                surface = Color(0xFF24252C), onSurface = Color(0xFFEDECF2),
                onSurfaceVariant = Color(0xFFC8C3D2), error = Color(0xFFFFB4AB),
                outline = Color(0xFF595561)
            )
            MaterialTheme(colorScheme = colors) {
                Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background, contentColor = MaterialTheme.colorScheme.onBackground) {
                    // safeDrawing insets keep the header and form clear of system bars and
                    // cutouts.
                    Column(
                        modifier = Modifier
                            .windowInsetsPadding(WindowInsets.safeDrawing)
                            .fillMaxSize()
                    ) {
                        // The back action closes this activity.
                        TopBackHeader(onBack = ::finish, modifier = Modifier.padding(horizontal = 12.dp))
                        // weight(1f) gives the scrolling form all the height left under the
                        // header, and imePadding shrinks it when the keyboard opens so the focused
                        // field can still scroll into view.
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .weight(1f)
                                .imePadding()
                                .verticalScroll(rememberScrollState())
                                .padding(horizontal = 28.dp, vertical = 32.dp),
                            verticalArrangement = Arrangement.spacedBy(20.dp)
                        ) {
                            Column(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(top = 16.dp, bottom = 28.dp),
                                horizontalAlignment = Alignment.CenterHorizontally,
                                verticalArrangement = Arrangement.spacedBy(16.dp)
                            ) {
                                Image(
                                    painter = painterResource(R.drawable.cyrodex_official_r),
                                    contentDescription = "Official Cyrodex R",
                                    modifier = Modifier.size(116.dp),
                                    contentScale = ContentScale.Fit
                                )
                                Text("Cyrodex Dialer", style = MaterialTheme.typography.displaySmall)
                                Text("Your calling workspace", color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center)
                            }
                            Text("Sign in", style = MaterialTheme.typography.headlineMedium)
                            Text("Connect to your Cyrodex account", color = MaterialTheme.colorScheme.onSurfaceVariant)
                            Text("Server address", color = MaterialTheme.colorScheme.onSurfaceVariant)
                            // The inputs are locked while a request runs and once either account
                            // is stored, since the button then no longer submits them.
                            OutlinedTextField(server, { server = it }, Modifier.fillMaxWidth(), enabled = !busy && !savedSip && !savedEnrollment, singleLine = true, shape = RoundedCornerShape(12.dp), placeholder = { Text("https://dialer.example") }, leadingIcon = { MaterialGlyph('\uea34') }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri))
                            Text("Device enrollment code", color = MaterialTheme.colorScheme.onSurfaceVariant)
                            // Each edit keeps only the first 100 characters, so a longer paste is
                            // cut off. The field masks its text and asks for a password keyboard.
                            OutlinedTextField(
                                code,
                                { code = it.take(100) },
                                Modifier.fillMaxWidth(),
                                enabled = !busy && !savedSip && !savedEnrollment,
                                singleLine = true,
                                shape = RoundedCornerShape(12.dp),
                                placeholder = { Text("Enrollment code") },
                                leadingIcon = { MaterialGlyph('\ue897') },
                                visualTransformation = PasswordVisualTransformation(),
                                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password)
                            )
                            // The status line holds only the latest result and is hidden while
                            // blank.
                            if (status.isNotBlank()) Text(status, color = MaterialTheme.colorScheme.onSurfaceVariant)
                            Button(
                                onClick = {
                                    if (savedSip || savedEnrollment) {
                                        // With a stored account, the button only opens
                                        // AccountActivity and never starts a new enrollment.
                                        startActivity(Intent(this@LoginActivity, AccountActivity::class.java))
                                        return@Button
                                    }
                                    if (server.isBlank() || code.isBlank()) {
                                        // isBlank treats whitespace-only input as empty. Values
                                        // that pass are trimmed before use, and the code field is
                                        // cleared before the request starts.
                                        status = "Enter the server address and device enrollment code"
                                        return@Button
                                    }
                                    val serverArg = server.trim()
                                    val codeArg = code.trim()
                                    code = ""
                                    busy = true
                                    status = "Connecting…"
                                    scope.launch {
                                        // busy is already true at this point, which disables the
                                        // button and both fields until the finally block clears
                                        // it.
                                        try {
                                            // The 45-second limit covers the whole IO call. When
                                            // it expires, the wait stops with a
                                            // TimeoutCancellationException.
                                            withTimeout(45_000) {
                                                withContext(Dispatchers.IO) {
                                                    // This call uses the trimmed copies captured before
                                                    // the code field was cleared, not the current field
                                                    // values.
                                                    Enrollment(SecretStore(this@LoginActivity)).enroll(serverArg, codeArg)
                                                }
                                            }
                                            // Setting savedEnrollment locks the fields and makes
                                            // the next press open AccountActivity.
                                            status = "Device enrollment saved"
                                            savedEnrollment = true
                                        } catch (_: TimeoutCancellationException) {
                                            // This catch must stay above the CancellationException
                                            // catch, because TimeoutCancellationException is its
                                            // subclass. In the other order, a timeout would be
                                            // rethrown instead of shown.
                                            status = "Connection timed out · Try again"
                                        } catch (failure: CancellationException) {
                                            // Any other cancellation, such as the scope ending
                                            // when composition is left, is passed on and not shown
                                            // as an error.
                                            throw failure
                                        } catch (failure: ApiFailure) {
                                            // Only HTTP 401 and 403 count as a rejected code.
                                            // Every other ApiFailure status, such as 500, is
                                            // reported as an unavailable server.
                                            status = when (failure.status) {
                                                401, 403 -> "Enrollment code rejected or expired"
                                                else -> "Server unavailable · Try again"
                                            }
                                        } catch (_: IllegalArgumentException) {
                                            // An IllegalArgumentException from the enrollment call
                                            // is shown as a bad server or code message.
                                            status = "Use a private HTTPS server and a valid enrollment code"
                                        } catch (_: Exception) {
                                            // Any remaining exception falls through to this
                                            // general message.
                                            status = "Unable to enroll · Check the server and code"
                                        } finally {
                                            // The finally block runs on success, on every caught
                                            // failure and on rethrown cancellation, so busy is
                                            // always cleared when the request ends.
                                            busy = false
                                        }
                                    }
                                },
                                modifier = Modifier.fillMaxWidth(),
                                enabled = !busy,
                                shape = RoundedCornerShape(12.dp)
                            ) {
                                // While busy, the button shows a spinner in place of the icon,
                                // with the same spacing before the label.
                                if (busy) CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp) else MaterialGlyph('\uea77')
                                Spacer(Modifier.width(12.dp))
                                Text(if (busy) "Connecting" else "Connect")
                            }

                            // This only raises the flag that shows the help dialog below.
                            TextButton(onClick = { help = true }, modifier = Modifier.align(Alignment.CenterHorizontally)) { Text("How do I find my server address?") }
                        }
                    }
                    if (help) {
                        // Every way out of the dialog clears help. The dismiss button also opens
                        // AccountActivity, which is the one route to that screen without a stored
                        // account.
                        AlertDialog(
                            onDismissRequest = { help = false },
                            confirmButton = { TextButton(onClick = { help = false }) { Text("Close") } },
                            dismissButton = { TextButton(onClick = { help = false; startActivity(Intent(this@LoginActivity, AccountActivity::class.java)) }) { Text("Enter SIP account") } },
                            title = { Text("Find your server address") },
                            text = { Text("Open AI Text or Cyrodex Dialer, go to Calls settings, and copy the server address shown beside your organization. Device enrollment codes are created in AI Text > Team > Mobile Dialer.") }
                        )
                    }
                }
            }
        }
    }
}
