/*
 * Draws the dialer's dark diagonal gradient backdrop and a rounded outlined button whose fill,
 * border and text colors fade between a resting look and a highlighted look. The button gives one
 * interaction source to both its press tracking and OutlinedButton, so a touch and the selected
 * flag drive the same 120 ms color animations.
 */
package com.cyrodex.dialer

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun DialerDiagonalGlow(modifier: Modifier = Modifier) {
    Canvas(modifier) {
        drawRect(Color(0xFF101116))
        // A solid base is painted first so the gradient sits over an opaque color. The gradient
        // runs from the top-left corner to the bottom-right and ends on its starting color, so
        // opposite corners match.
        drawRect(
            Brush.linearGradient(
                0f to Color(0xFF302044),
                .3f to Color(0xFF181921),
                .57f to Color(0xFF16382C),
                .79f to Color(0xFF191822),
                1f to Color(0xFF302044),
                start = Offset.Zero,
                end = Offset(size.width, size.height),
            ),
        )
    }
}

@Composable
fun DialerGlowButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    selected: Boolean = false,
    content: @Composable RowScope.() -> Unit,
) {
    // Remembered so the press state survives recomposition; a new source on each pass would drop a
    // press in progress.
    val source = remember { MutableInteractionSource() }
    val pressed by source.collectIsPressedAsState()
    // A disabled button is never highlighted, even when selected is true.
    val active = enabled && (pressed || selected)
    // Each of the three colors animates over 120 ms toward its active or resting target.
    val fill by animateColorAsState(
        if (active) Color(0xFF352448)
        else Color(0xE6171A22),
        tween(120),
        label = "dialerButtonFill",
    )
    val edge by animateColorAsState(
        if (active) Color(0xFFBC9CF4)
        else Color(0xFF363844),
        tween(120),
        label = "dialerButtonEdge",
    )
    val ink by animateColorAsState(
        if (active) Color(0xFFD8BEFF) else Color(0xFFEDECF2),
        tween(120),
        label = "dialerButtonInk",
    )
    // While disabled, the container, content and border use fixed colors, so the animated values
    // show only while the button is enabled.
    OutlinedButton(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        shape = RoundedCornerShape(18.dp),
        colors = ButtonDefaults.outlinedButtonColors(
            containerColor = fill,
            contentColor = ink,
            disabledContainerColor = Color(0xA6171A22),
            disabledContentColor = Color(0xFF777582),
        ),
        border = BorderStroke(
            1.dp,
            if (enabled) edge else Color(0xFF30313A),
        ),
        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 2.dp),
        interactionSource = source,
        content = content,
    )
}
