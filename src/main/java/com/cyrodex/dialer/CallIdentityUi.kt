/*
 * Draws the in-call header: a two-colour background glow, a frame-driven alpha for the recording
 * indicator, the red dot that shows that alpha, and the identity card. recordingPulseAlpha returns
 * a State<Float> that the caller passes to CallIdentityCard as pulse, and the card hands it on to
 * RecordingDot inside the recording badge. The dot reads the value only inside graphicsLayer, so
 * each frame's change updates the layer without recomposing the card. The card shows
 * caller-supplied strings, and the phase string is matched against fixed lowercase keys to pick
 * the label and colour.
 */
package com.cyrodex.dialer

import android.animation.ValueAnimator
import android.os.SystemClock
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyrodex.dialer.core.RecordingPulse
import kotlinx.coroutines.isActive

/** Ambient header glow: one violet wash, one green wash. */
@Composable
internal fun CallHeaderGlow(modifier: Modifier) {
    // Each wash is sized from the canvas width and placed by fractions of width and height, so the
    // glow scales with the header; for example, on a 400px-wide canvas the violet radius is 248px
    // and its centre is at x=88.
    Canvas(modifier = modifier) {
        val violet = Color(0xFF7B3EDD).copy(alpha = 0.15f)
        val violetCenter = Offset(size.width * 0.22f, size.height * 0.28f)
        // The gradient radius equals the circle radius, so the colour fades to fully transparent
        // exactly at the circle edge and leaves no hard rim.
        drawCircle(
            brush = Brush.radialGradient(
                colors = listOf(violet, Color.Transparent),
                center = violetCenter,
                radius = size.width * 0.62f,
            ),
            radius = size.width * 0.62f,
            center = violetCenter,
        )
        // This wash is drawn after the violet one, so where the two overlap it is painted on top.
        val accent = Color(0xFF23965F).copy(alpha = 0.10f)
        val accentCenter = Offset(size.width * 0.86f, size.height * 0.16f)
        drawCircle(
            brush = Brush.radialGradient(
                colors = listOf(accent, Color.Transparent),
                center = accentCenter,
                radius = size.width * 0.48f,
            ),
            radius = size.width * 0.48f,
            center = accentCenter,
        )
    }
}

/**
 * Recording-dot pulse alpha. Time advances only on frame callbacks while recording, the
 * call screen is visible and animations are enabled; otherwise the elapsed time stays at 0
 * and RecordingPulse is asked for its non-animated value.
 */
@Composable
internal fun recordingPulseAlpha(recording: Boolean, visible: Boolean): State<Float> {
    // The system animator setting is sampled during composition and is a key of both the effect
    // and the remembered state, so a change is picked up the next time this function recomposes.
    val animationsOn = ValueAnimator.areAnimatorsEnabled()
    // Holds the milliseconds elapsed since the current pulse run started; it stays 0 whenever the
    // pulse is not running.
    val loopMs = remember { mutableLongStateOf(0L) }
    LaunchedEffect(recording, visible, animationsOn) {
        // The value is reset before anything else, so when a key changes (for example, recording
        // stops) the alpha is computed from 0 rather than from the last frame's elapsed time.
        loopMs.longValue = 0L
        if (recording && visible && animationsOn) {
            val started = SystemClock.elapsedRealtime()
            // withFrameNanos suspends until the next frame, so the value updates once per frame;
            // the loop ends when the effect is cancelled by a key change or by this composable
            // leaving the composition.
            while (isActive) {
                withFrameNanos { loopMs.longValue = SystemClock.elapsedRealtime() - started }
            }
        }
    }
    // The remember keys match the effect keys, so the derived state captures the current on/off
    // flag; inside it only loopMs is read as state, so it recomputes on each frame tick.
    return remember(recording, visible, animationsOn) {
        derivedStateOf {
            RecordingPulse.alpha(
                loopMs.longValue,
                recording && visible && animationsOn,
            )
        }
    }
}

/** Recording dot; `size` defaults to 10dp, the recording badge uses 7dp. */
@Composable
internal fun RecordingDot(alpha: State<Float>, size: Dp = 10.dp) {
    // Reading alpha.value inside the graphicsLayer block confines pulse updates to the layer, and
    // clearAndSetSemantics keeps this decorative dot out of the accessibility tree.
    Box(
        modifier = Modifier
            .size(size)
            .graphicsLayer { this.alpha = alpha.value }
            .background(Color(0xFFFF4655), CircleShape)
            .clearAndSetSemantics { },
    )
}

/**
 * Active call identity block: initial avatar (hidden when compact or above 1.3x font
 * scale), name and number (tappable to open the contact) with the call phase, and a
 * trailing recording badge and duration.
 */
@Composable
fun CallIdentityCard(
    name: String,
    number: String,
    phase: String,
    duration: String?,
    recording: Boolean,
    pulse: State<Float>,
    compact: Boolean,
    onContact: () -> Unit,
) {
    val green = Color(0xFF42DB95)
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        color = Color(0xFF171A22),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.primary.copy(alpha = 0.18f)),
    ) {
        Row(
            modifier = Modifier.padding(if (compact) 10.dp else 14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // At exactly 1.3 font scale the avatar still shows; at 1.5 it is dropped so the text
            // keeps more width.
            val showAvatar = !compact && LocalDensity.current.fontScale <= 1.3f
            if (showAvatar) {
                Surface(
                    modifier = Modifier.size(44.dp).clearAndSetSemantics { },
                    shape = CircleShape,
                    color = MaterialTheme.colorScheme.primaryContainer,
                ) {
                    Box(contentAlignment = Alignment.Center) {
                        // The glyph is the first letter anywhere in the name, uppercased: "
                        // o'Neil" gives "O", and a name with no letters, such as "+1 555", falls
                        // back to the bullet.
                        val glyph = name.firstOrNull { it.isLetter() }?.uppercaseChar()?.toString() ?: "•"
                        Text(
                            text = glyph,
                            color = MaterialTheme.colorScheme.primary,
                            fontSize = 22.sp,
                            fontWeight = FontWeight.Medium,
                        )
                    }
                }
            }
            // weight(1f) gives this column the width left after the avatar and trailing column, so
            // a long name or number is ellipsized instead of pushing the badge and duration off
            // the card; the whole column is the tap target for onContact.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .clickable(onClick = onContact),
                verticalArrangement = Arrangement.spacedBy(3.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = name,
                    color = MaterialTheme.colorScheme.primary,
                    fontSize = if (compact) 16.sp else 20.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
                )
                Text(
                    text = number,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
                )
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(5.dp),
                ) {
                    // Only the exact string "connected" turns green; the dot and the label share
                    // this colour.
                    val phaseColor =
                        if (phase == "connected") green else MaterialTheme.colorScheme.onSurfaceVariant
                    Box(
                        modifier = Modifier
                            .size(6.dp)
                            .background(phaseColor, CircleShape)
                            .clearAndSetSemantics { },
                    )
                    // Matching is case-sensitive, so any other value, such as "Connected" or
                    // "ended", shows the generic "Call" label.
                    Text(
                        text = when (phase) {
                            "connecting" -> "Calling…"
                            "connected" -> "Connected"
                            "held" -> "On hold"
                            else -> "Call"
                        },
                        color = phaseColor,
                        fontSize = 11.sp,
                    )
                }
            }
            Column(
                horizontalAlignment = Alignment.End,
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                if (recording) {
                    // mergeDescendants makes the badge a single accessibility node, and because
                    // the dot clears its own semantics, only the "Recording" text is announced.
                    Surface(
                        shape = RoundedCornerShape(20.dp),
                        color = Color(0xFF222630),
                        modifier = Modifier.semantics(mergeDescendants = true) { },
                    ) {
                        Row(
                            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(5.dp),
                        ) {
                            RecordingDot(pulse, 7.dp)
                            Text(
                                text = "Recording",
                                fontSize = 10.sp,
                            )
                        }
                    }
                }
                // A null duration omits the timer entirely, leaving the trailing column with only
                // the badge, or with nothing.
                if (duration != null) {
                    Text(
                        text = duration,
                        fontSize = if (compact) 18.sp else 22.sp,
                        fontFamily = FontFamily.Monospace,
                        modifier = Modifier.semantics {
                            // The description replaces plain reading of the text, so a screen
                            // reader announces the prefix followed by the raw duration string.
                            contentDescription = "Call duration $duration"
                        },
                    )
                }
            }
        }
    }
}
