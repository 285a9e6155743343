package com.cyrodex.dialer

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp

/**
 * Draws one glyph from the bundled icon font at 22 sp.
 */
@Composable
private fun MaterialGlyph(glyph: Char) {
    Text(glyph.toString(), fontFamily = FontFamily(Font(R.font.material_icons)), fontSize = 22.sp)
}
