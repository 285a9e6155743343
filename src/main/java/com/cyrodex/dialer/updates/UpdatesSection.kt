/*
 * Shows an app-update panel driven by an UpdateController's state flow. UpdatesSection collects
 * the controller's state and wraps each controller action so it calls the feedback callback first.
 * It then hands plain values and lambdas to UpdatesContent. UpdatesContent holds no state of its
 * own and only maps the phase, the active-call flag and the install flags to text, a progress bar
 * and buttons. Because it takes only values, it can render any given UpdateState without a
 * controller.
 */
package com.cyrodex.dialer.updates

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.cyrodex.dialer.core.UpdateController
import com.cyrodex.dialer.core.UpdatePhase
import com.cyrodex.dialer.core.UpdateReady
import com.cyrodex.dialer.core.UpdateState

@Composable
fun UpdatesSection(
    controller: UpdateController,
    currentVersion: String,
    callActive: Boolean,
    installStatus: String? = null,
    installPending: Boolean = false,
    feedback: () -> Unit,
    onInstall: (UpdateReady) -> Unit,
) {
    val state by controller.state.collectAsState()
    // Keying remember on controller and feedback keeps the same lambda instances across
    // recompositions until either input changes. Each lambda runs feedback before the controller
    // call.
    val onCheck = remember(controller, feedback) { { feedback(); controller.check() } }
    val onDownload = remember(controller, feedback) { { feedback(); controller.download() } }
    val onCancel = remember(controller, feedback) { { feedback(); controller.cancel() } }
    val onRetry = remember(controller, feedback) { { feedback(); controller.retry() } }
    // The lambda reads state.ready when clicked, so it is keyed on state too and rebuilt on every
    // state change; otherwise a click would see an old ready value.
    val onInstallClick: () -> Unit = remember(state, feedback, onInstall) {
        {
            // When ready is null the click does nothing, not even feedback.
            state.ready?.let {
                feedback()
                onInstall(it)
            }
        }
    }

    UpdatesContent(
        state = state,
        currentVersion = currentVersion,
        callActive = callActive,
        installStatus = installStatus,
        installPending = installPending,
        onCheck = onCheck,
        onDownload = onDownload,
        onCancel = onCancel,
        onRetry = onRetry,
        onInstall = onInstallClick,
    )
}

@Composable
fun UpdatesContent(
    state: UpdateState,
    currentVersion: String,
    callActive: Boolean,
    installStatus: String? = null,
    installPending: Boolean = false,
    onCheck: () -> Unit,
    onDownload: () -> Unit,
    onCancel: () -> Unit,
    onRetry: () -> Unit,
    onInstall: () -> Unit,
) {
    // busy covers the two in-progress phases and decides whether the bottom outlined button
    // cancels or checks.
    val busy = state.phase == UpdatePhase.CHECKING || state.phase == UpdatePhase.DOWNLOADING
    val shape = RoundedCornerShape(12.dp)
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text("Cyrodex Dialer", style = MaterialTheme.typography.titleLarge)
        Text(
            "Current version $currentVersion",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )

        when (state.phase) {
            UpdatePhase.NOT_CONFIGURED -> Text("Updates are not available yet")
            // In IDLE, a blank or empty message shows no status line at all.
            UpdatePhase.IDLE -> if (state.message.isNotBlank()) Text(state.message)
            UpdatePhase.CHECKING -> {
                Text("Checking for updates…")
                LinearProgressIndicator(Modifier.fillMaxWidth())
            }
            UpdatePhase.AVAILABLE -> Text("Version ${state.release?.versionName.orEmpty()} is available")
            UpdatePhase.DOWNLOADING -> {
                // A missing release or a size of 0 or less leaves progress null, which selects the
                // indeterminate bar and the plain "Downloading…" text.
                val total = state.release?.bytes ?: 0L
                // Example: 30 of 120 bytes gives 0.25. coerceIn caps the value at 1 if the
                // downloaded count exceeds the stated total.
                val progress = if (total > 0) {
                    (state.downloadedBytes.toFloat() / total).coerceIn(0f, 1f)
                } else null
                // toInt truncates, so a progress of 0.999 shows as 99%.
                val percent = progress?.times(100f)?.toInt()
                if (percent == null) Text("Downloading…") else Text("Downloading $percent%")
                if (progress == null) {
                    LinearProgressIndicator(Modifier.fillMaxWidth())
                } else {
                    LinearProgressIndicator(progress = { progress }, modifier = Modifier.fillMaxWidth())
                }
            }
            UpdatePhase.READY -> Text(
                "Version ${state.ready?.release?.versionName.orEmpty()} is ready to install",
            )
            UpdatePhase.CANCELLED -> Text("Download cancelled")
            // A blank message falls back to the generic retry text.
            UpdatePhase.ERROR -> Text(
                state.message.ifBlank { "Could not complete the update. Try again." },
            )
        }

        // The hint appears only in phases whose primary button is disabled during a call. While
        // checking or downloading, Cancel stays enabled, so no hint is shown.
        if (
            callActive &&
            state.phase in setOf(
                UpdatePhase.AVAILABLE,
                UpdatePhase.READY,
                UpdatePhase.ERROR,
                UpdatePhase.CANCELLED,
            )
        ) {
            Text(
                "End the call before updating",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }

        if (!installStatus.isNullOrBlank()) {
            Text(installStatus)
        }

        // This chooses the primary action for each phase; NOT_CONFIGURED, IDLE, CHECKING and
        // DOWNLOADING get no primary button.
        when (state.phase) {
            UpdatePhase.AVAILABLE -> Button(
                onClick = onDownload,
                modifier = Modifier.fillMaxWidth(),
                enabled = !callActive,
                shape = shape,
            ) { Text("Download update") }
            // Install needs no active call, a non-null ready value and no install already pending.
            // While pending, the label reads "Preparing…".
            UpdatePhase.READY -> Button(
                onClick = onInstall,
                modifier = Modifier.fillMaxWidth(),
                enabled = !callActive && state.ready != null && !installPending,
                shape = shape,
            ) { Text(if (installPending) "Preparing…" else "Install") }
            // Retry serves both a cancelled download and an error.
            UpdatePhase.CANCELLED, UpdatePhase.ERROR -> Button(
                onClick = onRetry,
                modifier = Modifier.fillMaxWidth(),
                enabled = !callActive,
                shape = shape,
            ) { Text("Try again") }
            else -> Unit
        }

        if (busy) {
            OutlinedButton(
                onClick = onCancel,
                modifier = Modifier.fillMaxWidth(),
                shape = shape,
            ) { Text("Cancel") }
        } else {
            // Check is disabled only while an install is pending; an active call does not disable
            // it.
            OutlinedButton(
                onClick = onCheck,
                modifier = Modifier.fillMaxWidth(),
                enabled = !installPending,
                shape = shape,
            ) { Text("Check for update") }
        }
    }
}
