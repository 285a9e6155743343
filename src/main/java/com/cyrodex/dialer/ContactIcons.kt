/*
 * Draws contact avatars with an optional availability dot, plus the icon buttons, favorite star
 * and back arrow, each of which is one character of a bundled icon font. Every glyph goes through
 * IconGlyph, which renders a single character as text in that font at a given sp size, and
 * PhoneIcons maps the names callers pass to those characters. FavoriteButton ties a
 * PhoneIconButton to ContactFeatures.setFavorite, launching the write in the composition's scope
 * and sending a short message through onStatus when the write throws.
 */
package com.cyrodex.dialer

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyrodex.dialer.data.ContactFeatures
import com.cyrodex.dialer.data.DialerDatabase
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * Icon names PhoneIconButton accepts, mapped to their code points in the bundled icon font.
 */
private val PhoneIcons = mapOf("star" to '\ue838', "star_outline" to '\ue83a', "call" to '\ue0cd')

/**
 * The status dot appears only with a status, and the status label becomes the avatar's
 * description. 44dp plus the row's 10dp spacing is the 54dp divider inset.
 */
@Composable
fun ContactAvatar(
    initials: String,
    statusLabel: String?,
    containerColor: Color,
    contentColor: Color,
    status: ContactAvailabilityStatus?,
) {
    // Semantics sit on the outer box, so the status label describes the whole avatar; a null label
    // sets no description.
    Box(
        Modifier.size(44.dp).semantics { statusLabel?.let { contentDescription = it } },
        contentAlignment = Alignment.Center,
    ) {
        Box(Modifier.size(44.dp).background(containerColor, CircleShape), contentAlignment = Alignment.Center) {
            Text(initials, color = contentColor, style = MaterialTheme.typography.titleMedium, maxLines = 1)
        }
        // A null status draws no dot, while UNKNOWN still draws one in the outline colour.
        if (status != null) {
            val dot = when (status) {
                ContactAvailabilityStatus.AVAILABLE -> PhoneCallGreen
                ContactAvailabilityStatus.UNAVAILABLE -> MaterialTheme.colorScheme.error
                ContactAvailabilityStatus.UNKNOWN -> MaterialTheme.colorScheme.outline
            }
            // The 2dp border in the surface colour separates the 12dp dot from the 44dp circle it
            // overlaps at the bottom end.
            Box(
                Modifier
                    .align(Alignment.BottomEnd)
                    .size(12.dp)
                    .background(dot, CircleShape)
                    .border(2.dp, MaterialTheme.colorScheme.surface, CircleShape),
            )
        }
    }
}

@Composable
fun FavoriteStar(selected: Boolean) {
    // getValue throws for a missing key, and both names passed here are keys of PhoneIcons.
    IconGlyph(PhoneIcons.getValue(if (selected) "star" else "star_outline"), 18)
}

/**
 * Toggles the stored favorite flag; a write that fails its check is rolled back and reported.
 */
@Composable
fun FavoriteButton(
    contactId: String,
    favorite: Boolean,
    database: DialerDatabase,
    feedback: () -> Unit,
    onStatus: (String) -> Unit,
) {
    // The scope belongs to this composition, so a write still running when the button leaves the
    // screen is cancelled.
    val scope = rememberCoroutineScope()
    PhoneIconButton(
        if (favorite) "star" else "star_outline",
        {
            // Feedback plays before the write starts; the drawn icon changes only when the caller
            // passes a new favorite value.
            feedback()
            scope.launch {
                try {
                    ContactFeatures.setFavorite(database, contactId, !favorite)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    onStatus("Favorite unavailable")
                }
            }
        },
        "Toggle favorite",
        Modifier,
        MaterialTheme.colorScheme.primary,
    )
}

/**
 * A 48dp touch target around one icon-font glyph; icon must be a name in PhoneIcons.
 */
@Composable
fun PhoneIconButton(
    icon: String,
    onClick: () -> Unit,
    contentDescription: String,
    modifier: Modifier = Modifier,
    tint: Color = LocalContentColor.current,
) {
    // The 48dp size is applied after the caller's modifier, and the description is set through
    // semantics because the glyph itself is plain text.
    IconButton(onClick, modifier.size(48.dp).semantics { this.contentDescription = contentDescription }) {
        // An icon name not in PhoneIcons makes getValue throw NoSuchElementException during
        // composition.
        IconGlyph(PhoneIcons.getValue(icon), 23, tint)
    }
}

@Composable
fun PhoneSectionDivider(modifier: Modifier = Modifier) {
    // Uses the theme's outlineVariant at half alpha.
    HorizontalDivider(modifier, color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f))
}

@Composable
fun BackArrowIcon() {
    IconGlyph('\ue5c4', 23)
}

@Composable
private fun IconGlyph(code: Char, size: Int, color: Color = Color.Unspecified) {
    // Builds a FontFamily from the same font resource on every call and draws the character at
    // size sp.
    Text(code.toString(), color = color, fontFamily = FontFamily(Font(R.font.material_icons)), fontSize = size.sp)
}
