/*
 * Paints an animated backdrop: a dark fill with two large radial gradients whose centres glide
 * back and forth along opposite diagonals. One infinite transition drives a single value from 0 to
 * 1 and back, and the canvas places both gradient centres from that value on every frame.
 */
package com.cyrodex.dialer

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

@Composable
internal fun IncomingLavaBackground(modifier: Modifier) {
    val motion = rememberInfiniteTransition(label = "Incoming lava")
    // RepeatMode.Reverse plays each 18-second leg forward and then backward, and
    // FastOutSlowInEasing slows the motion near both ends instead of jumping from 1 back to 0.
    val drift by motion.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 18_000, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "Lava drift",
    )
    // drift is read only inside the draw lambda, so each animation tick redraws the canvas without
    // recomposing the caller.
    Canvas(modifier) {
        drawRect(Color(0xFF141418))
        // The radius is taken from the larger side so each circle spills past the canvas: a 1080
        // by 2400 canvas gives a radius of 1488 px.
        val radius = maxOf(size.width, size.height) * 0.62f
        // At drift 0 this centre sits at 15% of the width and 25% of the height. At drift 1 it
        // sits at 33% and 37%.
        val violet = Offset(size.width * (0.15f + drift * 0.18f), size.height * (0.25f + drift * 0.12f))
        // This centre moves against the first, from 85% and 62% at drift 0 to 69% and 49% at drift
        // 1.
        val green = Offset(size.width * (0.85f - drift * 0.16f), size.height * (0.62f - drift * 0.13f))
        // The gradient radius equals the circle radius, so the colour fades to transparent exactly
        // at the rim and no hard edge shows.
        drawCircle(
            Brush.radialGradient(listOf(Color(0xFFA78BFA).copy(alpha = 0.52f), Color(0xFFA78BFA).copy(alpha = 0.12f), Color.Transparent), violet, radius),
            radius = radius,
            center = violet,
        )
        drawCircle(
            Brush.radialGradient(listOf(Color(0xFF54D18B).copy(alpha = 0.42f), Color(0xFF237A4B).copy(alpha = 0.1f), Color.Transparent), green, radius),
            radius = radius,
            center = green,
        )
    }
}
