/*
 * Draws a full-width row with a 48 dp back button and an optional title. Clicking runs the
 * caller's feedback if given, or else plays a locally created TouchFeedback using sound and
 * vibration settings from shared preferences, then calls onBack. That TouchFeedback is loaded on
 * the IO dispatcher and closed when it is replaced or leaves composition.
 */
package com.cyrodex.dialer

import android.content.Context
import android.view.View
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun TopBackHeader(
    onBack: () -> Unit,
    title: String? = null,
    feedback: (() -> Unit)? = null,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val view: View = LocalView.current
    // Built-in key feedback is only used when the caller supplies no feedback of its own.
    val touch = remember(context, feedback == null) {
        // Keying on feedback == null, not on the lambda, keeps one instance when callers pass a
        // fresh lambda on each recomposition.
        if (feedback == null) TouchFeedback(context) else null
    }
    // Restarts on each new touch, so every instance is loaded once.
    LaunchedEffect(touch) { touch?.let { withContext(Dispatchers.IO) { it.load() } } }
    // Runs when touch changes or the header leaves composition, so a replaced instance is closed.
    DisposableEffect(touch) { onDispose { touch?.close() } }

    Row(
        modifier = modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        IconButton(
            onClick = remember(onBack, feedback, context, touch, view) {
                {
                    if (feedback != null) {
                        feedback()
                    } else {
                        // Read on each click, so setting changes apply at once; missing keys
                        // default to true.
                        val prefs = context.getSharedPreferences("phone-ui", Context.MODE_PRIVATE)
                        touch?.play(
                            view,
                            prefs.getBoolean("keySound", true),
                            prefs.getBoolean("keyVibration", true)
                        )
                    }
                    // Runs after feedback in both branches.
                    onBack()
                }
            },
            modifier = Modifier
                .size(48.dp)
                .semantics { contentDescription = "Back" }
        ) { BackArrowIcon() }

        if (title != null) {
            // The gap is added only with a title, so a bare button has no trailing space.
            Spacer(Modifier.width(8.dp))
            Text(title, style = MaterialTheme.typography.headlineSmall)
        }
    }
}
