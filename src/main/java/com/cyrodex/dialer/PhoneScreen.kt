/*
 * Shared Compose pieces for the dialer's screens: a centered placeholder panel and a full-width
 * tappable settings row, both drawing icons as single characters of a bundled icon font, plus a
 * duration formatter that hands off to CallDuration.
 */
package com.cyrodex.dialer

import android.content.res.Configuration
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyrodex.dialer.core.CallDuration

/**
 * Draws one character in the bundled icon font at 23sp, so callers pass an icon's code point as a
 * Char instead of an image resource.
 */
@Composable
private fun Glyph(glyph: Char) {
    Text(glyph.toString(), fontFamily = FontFamily(Font(R.font.material_icons)), fontSize = 23.sp)
}

/**
 * Only forwards to CallDuration.format, which decides the output format.
 */
fun formatCallDuration(seconds: Long): String = CallDuration.format(seconds)

/**
 * Stacks the glyph, title and subtitle with 12dp gaps, centered horizontally inside 44dp of
 * vertical padding.
 */
@Composable
internal fun EmptyPanel(title: String, subtitle: String, glyph: Char) {
    Column(
        Modifier.fillMaxWidth().padding(vertical = 44.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Glyph(glyph)
        Text(title, style = MaterialTheme.typography.titleLarge)
        Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

@Composable
internal fun SettingRow(title: String, subtitle: String, glyph: Char, click: () -> Unit) {
    // Content padding is 8dp in landscape and 16dp in any other orientation, read from
    // LocalConfiguration.
    OutlinedButton(click, Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), colors = ButtonDefaults.outlinedButtonColors(containerColor = MaterialTheme.colorScheme.surface, contentColor = MaterialTheme.colorScheme.onSurface), border = BorderStroke(1.dp, Color(0xFF34323D)), contentPadding = PaddingValues(if (LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE) 8.dp else 16.dp)) {
        Glyph(glyph)
        Spacer(Modifier.width(12.dp))
        // Button content lays out as a row, so weight(1f) gives the text column all leftover width
        // and pushes the trailing glyph to the end edge.
        Column(Modifier.weight(1f)) { Text(title, style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.onSurface); Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant) }
        Glyph('\ue5cc')
    }
}
