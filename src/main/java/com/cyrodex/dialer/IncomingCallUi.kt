/*
 * Draws an incoming-call screen in Compose: a caller panel and a pair of circular swipe buttons
 * that decline or answer. IncomingCallPanel fills the leftover height of a parent column with the
 * caller's name and number. IncomingAnswerControls shows a looping "Swipe up" hint above two
 * SwipeControl buttons, which share one drag threshold and travel limit. Each button keeps its own
 * drag offset, keyed by callIdentity so that a new call starts from rest, and runs its action
 * after a completed upward swipe or an accessibility click.
 */
package com.cyrodex.dialer

import android.provider.Settings
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyrodex.dialer.core.IncomingSwipe

/**
 * Declared on ColumnScope so it can use weight(1f) to take the parent column's remaining height;
 * the inner scroll keeps the text reachable when that height is short, as in landscape.
 */
@Composable
fun ColumnScope.IncomingCallPanel(caller: String, number: String, landscape: Boolean) {
    Column(
        Modifier
            .fillMaxWidth()
            .weight(1f)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The brand row is shown only in landscape.
        if (landscape) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                Image(
                    painter = painterResource(R.drawable.cyrodex_official_r),
                    contentDescription = "Official Cyrodex R",
                    modifier = Modifier.size(24.dp)
                )
                Spacer(Modifier.width(8.dp))
                Text("Cyrodex Dialer", style = MaterialTheme.typography.titleMedium)
            }
        }
        Text("Incoming call", style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.primary)
        // A blank caller name falls back to "Unknown caller".
        Text(caller.ifBlank { "Unknown caller" }, style = MaterialTheme.typography.headlineMedium)
        // The number is skipped when it is blank or identical to the caller text, so the same
        // string never appears twice.
        if (number.isNotBlank() && number != caller) Text(number, style = MaterialTheme.typography.titleLarge)
    }
}

/**
 * callIdentity defaults to null; passing a distinct value per call lets both buttons drop their
 * drag state when the call changes.
 */
@Composable
fun IncomingAnswerControls(
    landscape: Boolean,
    onAnswer: () -> Unit,
    onDecline: () -> Unit,
    callIdentity: String? = null
) {
    val density = LocalDensity.current
    // Both limits are converted to pixels once here, since drag amounts arrive in pixels; at
    // density 2.0 the threshold is 96 px and the travel is 128 px.
    val threshold = with(density) { 48.dp.toPx() }
    val travel = with(density) { 64.dp.toPx() }
    val context = LocalContext.current
    // Animations count as disabled when the system animator scale is zero or less; if the setting
    // can't be read, the code also assumes reduced motion.
    val reduceMotion = kotlin.runCatching {
        Settings.Global.getFloat(context.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f) <= 0f
    }.getOrDefault(true)
    // cue runs linearly from 0 to 1 over 1600 ms and repeats.
    val infinite = androidx.compose.animation.core.rememberInfiniteTransition(label = "Incoming swipe cue")
    val cue by infinite.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = androidx.compose.animation.core.infiniteRepeatable(
            androidx.compose.animation.core.tween(1_600, easing = androidx.compose.animation.core.LinearEasing)
        ),
        label = "Upward fade"
    )

    Column(
        Modifier
            .fillMaxWidth()
            .navigationBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Column(
            Modifier.graphicsLayer {
                // With motion on, the hint rises up to 6 dp and fades from 0.60 to 0 as cue grows;
                // at cue 0.5 it sits 3 dp up at alpha 0.30. With reduced motion it stays still at
                // alpha 0.60.
                translationY = if (reduceMotion) 0f else -with(density) { 6.dp.toPx() } * cue
                alpha = if (reduceMotion) 0.60f else 0.60f * (1f - cue)
            },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                "\uE316",
                fontSize = 20.sp,
                fontFamily = FontFamily(Font(R.font.material_icons))
            )
            Text("Swipe up", style = MaterialTheme.typography.labelSmall)
        }

        Row(
            Modifier.fillMaxWidth().height(if (landscape) 112.dp else 136.dp),
            horizontalArrangement = Arrangement.spacedBy(48.dp, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.Bottom
        ) {
            // Decline is placed first, to the left of Answer, and both buttons get the same
            // threshold and travel.
            SwipeControl(callIdentity, landscape, threshold, travel, answer = false, onAction = onDecline)
            SwipeControl(callIdentity, landscape, threshold, travel, answer = true, onAction = onAnswer)
        }
    }
}

@Composable
private fun SwipeControl(callIdentity: String?, landscape: Boolean, threshold: Float, travel: Float, answer: Boolean, onAction: () -> Unit) {
    // Both states are remembered per callIdentity, so a changed identity resets the button to
    // offset 0 and not dragging.
    var offset by remember(callIdentity) { mutableFloatStateOf(0f) }
    var dragging by remember(callIdentity) { mutableStateOf(false) }
    // While dragging, the shown offset snaps to the finger; after release, the return to 0
    // animates over 180 ms because dragging is already false.
    val visibleOffset by androidx.compose.animation.core.animateFloatAsState(
        targetValue = offset,
        animationSpec = if (dragging) androidx.compose.animation.core.snap() else tween(180),
        label = "Swipe reset"
    )
    Surface(
        Modifier
            .padding(bottom = 8.dp)
            .size(if (landscape) 64.dp else 72.dp)
            .graphicsLayer { translationY = visibleOffset }
            .semantics {
                contentDescription = if (answer) "Answer incoming call" else "Decline incoming call"
                role = androidx.compose.ui.semantics.Role.Button
                // The accessibility click runs the same action as a completed swipe and returns
                // true to report it handled.
                onClick(label = if (answer) "Answer" else "Decline") { onAction(); true }
            }
            .pointerInput(callIdentity) {
            // The gesture detector restarts when callIdentity changes. Drags are clamped between
            // -travel and 0, so only upward movement counts: with travel 128 px, a 200 px upward
            // drag stops at -128. On release, the outcome is computed from the offset before the
            // offset is reset to 0, and the action runs only if IncomingSwipe.completes accepted
            // it. A cancelled drag just resets.
            detectVerticalDragGestures(
                onDragStart = { dragging = true },
                onVerticalDrag = { change, amount ->
                    change.consume()
                    offset = (offset + amount).coerceIn(-travel, 0f)
                },
                onDragEnd = {
                    val completed = IncomingSwipe.completes(offset, threshold)
                    dragging = false
                    offset = 0f
                    if (completed) onAction()
                },
                onDragCancel = { dragging = false; offset = 0f }
            )
        },
        shape = CircleShape,
        color = if (answer) PhoneCallGreen else Color(0xFFCF464C),
        contentColor = Color.White
    ) {
        Box(contentAlignment = Alignment.Center) {
            // Answer and decline each draw one glyph from the bundled icon font.
            val icon = if (answer) "\uE0CD" else "\uE0B1"
            Text(icon, fontFamily = FontFamily(Font(R.font.material_icons)), fontSize = 32.sp)
        }
    }
}
