/*
 * Provides the dialer's shared shape and color constants and a single-line text field. The field
 * shows a font glyph at its start and, only while it holds text, a tappable glyph at its end that
 * empties it. The field keeps no text of its own: it shows `value` and reports edits through
 * `onValueChange`, so the caller must store each new string and pass it back. `PhoneFieldShape`
 * serves both as the small shapes in `PhoneShapes` and as the field outline, so both stay in step.
 */
package com.cyrodex.dialer

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Shapes
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

val PhoneFieldShape = RoundedCornerShape(12.dp)
val PhoneCallGreen = Color(0xFF237A4B)

/**
 * The three smaller sizes share the 12dp field corner, while the larger sizes round more, at 16dp
 * and 20dp.
 */
val PhoneShapes = Shapes(
    extraSmall = PhoneFieldShape,
    small = PhoneFieldShape,
    medium = PhoneFieldShape,
    large = RoundedCornerShape(16.dp),
    extraLarge = RoundedCornerShape(20.dp),
)

/**
 * Gives call buttons a green container with white content, and changes only those two colors from
 * the theme defaults.
 */
@Composable
fun phoneCallColors(): ButtonColors = ButtonDefaults.buttonColors(
    containerColor = PhoneCallGreen,
    contentColor = Color.White,
)

@Composable
fun PhoneSearchField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    feedback: () -> Unit = {},
) {
    // Icons are drawn as glyphs from the bundled icon font.
    val materialIcons = FontFamily(Font(R.font.material_icons))
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        textStyle = MaterialTheme.typography.bodyLarge,
        placeholder = { Text(placeholder) },
        leadingIcon = {
            Text(
                text = "\ue8b6",
                fontFamily = materialIcons,
                fontSize = 23.sp,
            )
        },
        trailingIcon = {
            if (value.isNotEmpty()) {
                IconButton(
                    onClick = {
                        feedback()
                        onValueChange("")
                    },
                    modifier = Modifier.size(48.dp).semantics { contentDescription = "Clear search" },
                ) {
                    Text(
                        text = "\ue5cd",
                        fontFamily = materialIcons,
                        fontSize = 23.sp,
                    )
                }
            }
        },
        singleLine = true,
        shape = PhoneFieldShape,
    )
}
