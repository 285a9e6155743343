/*
 * Shows one contact's details in a full-width modal dialog and swaps it for a ContactEditor while
 * editing. ContactDetailSheet gathers data from three places: the live contact rows and user
 * metadata flows of the DialerDatabase, and the importedMetadata map. It resolves the shown name,
 * phone number and dial target from these, then hands only plain values and callbacks to
 * ContactDetailCard. The card is stateless, and every button reports back through a callback. The
 * editing flag lives in the sheet, so leaving the editor brings the same dialog back.
 */
package com.cyrodex.dialer

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.cyrodex.dialer.data.ContactFeatures
import com.cyrodex.dialer.data.ContactRow
import com.cyrodex.dialer.data.DialerDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

@Composable
fun ContactDetailSheet(
    original: ContactRow?,
    phone: String,
    database: DialerDatabase,
    importedMetadata: Map<String, JSONObject>,
    feedback: () -> Unit,
    onDial: (String) -> Unit,
    onDismiss: () -> Unit,
    onStatus: (String) -> Unit
) {
    val rows by remember(database) { database.dao().contacts() }.collectAsState(initial = emptyList())
    val userMetadata by remember(database) { database.dao().userContactMetadata() }
        .collectAsState(initial = emptyList())
    // The map is built on Dispatchers.Default and rebuilt each time the userMetadata list changes.
    // Until the first build finishes it is empty, so userRecord is null for those first frames.
    val userMetadataById by produceState(
        initialValue = emptyMap<String, JSONObject?>(),
        userMetadata
    ) {
        value = withContext(Dispatchers.Default) {
            buildUserMetadata(userMetadata)
        }
    }
    // Prefers the freshest database row with the same id as the passed-in contact. If no such row
    // is in the list, for example before the flow emits, the passed-in row is used. The result is
    // null only when original is null.
    val contact = remember(rows, original) {
        original?.let { selected -> rows.firstOrNull { it.id == selected.id } ?: selected }
    }
    val userRecord = contact?.id?.let(userMetadataById::get)
    val imported = importedMetadata[contact?.id]
    // Recomputed only when one of its three inputs changes. The merge itself is left to
    // ContactFeatures.displayed.
    val displayed = remember(contact, userRecord, imported) {
        contact?.let { existing -> ContactFeatures.displayed(existing, userRecord, imported) }
    }
    // A blank or missing e164 falls back to the phone argument, so an unsaved number still shows
    // the number that was tapped.
    val detailPhone = displayed?.e164?.takeIf(String::isNotBlank) ?: phone
    // lookupPhone may return null. That disables the Call button through canCall, and onCall then
    // does nothing.
    val dialTarget = remember(detailPhone) { ContactFeatures.lookupPhone(detailPhone) }
    // A name equal to the phone number counts as no name. If the displayed name is "+15550100" and
    // detailPhone is also "+15550100", the title becomes "Unknown contact".
    val displayName = displayed?.name?.takeIf {
        it.isNotBlank() && it != detailPhone
    } ?: "Unknown contact"
    val subtitle = ContactFeatures.identitySecondary(userRecord, imported, displayName)
    // Editing resets whenever a different contact or phone number is shown.
    var editing by remember(original?.id, phone) { mutableStateOf(false) }

    // The editor takes the place of the dialog, and the early return keeps the detail Dialog out
    // of composition while editing. With no contact, the editor gets a fresh JSON object holding
    // only the phone number.
    if (editing) {
        ContactEditor(
            original = contact,
            user = userRecord,
            imported = if (contact == null) JSONObject().put("phone", detailPhone) else imported,
            database = database,
            feedback = feedback,
            onDismiss = { editing = false },
            onSaved = {
                editing = false
                if (contact == null) onDismiss()
            },
            onStatus = onStatus
        )
        return
    }

    // Turning off the platform width lets the card's own padding and 520dp width cap decide how
    // wide it is.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        ContactDetailCard(
            name = displayName,
            phone = detailPhone,
            identity = subtitle,
            existing = contact != null,
            canCall = dialTarget != null,
            onClose = {
                feedback()
                onDismiss()
            },
            onEdit = {
                feedback()
                editing = true
            },
            onCall = {
                feedback()
                dialTarget?.let(onDial)
            },
            favorite = {
                contact?.let {
                    // Built only for an existing contact. The card also calls this slot only when
                    // existing is true.
                    FavoriteButton(
                        contactId = it.id,
                        favorite = ContactFeatures.favorite(userRecord),
                        database = database,
                        feedback = feedback,
                        onStatus = onStatus
                    )
                }
            }
        ) {
            // Accounts without a primary contact name list their reference contacts instead.
            if (imported != null) {
                // optJSONArray gives null when the key is missing or is not an array. optString
                // gives "" for a missing key, so a missing entityKind fails the account check.
                val contacts = imported.optJSONArray("referenceContacts")
                // Requires exactly an account with a blank reference contact name and at least two
                // reference entries. A single reference entry lists nothing.
                if (
                    imported.optString("entityKind") == "account" &&
                    imported.optString("referenceContactName").isBlank() &&
                    contacts != null &&
                    contacts.length() > 1
                ) {
                    Text("Contacts", style = MaterialTheme.typography.labelLarge)
                    for (index in 0 until contacts.length()) {
                        // getJSONObject throws if an element of the array is not an object.
                        val reference = contacts.getJSONObject(index)
                        // Blank parts are dropped before joining. With name "" and role "Billing"
                        // the line reads just "Billing", and with both blank an empty Text is
                        // shown.
                        val details = listOf(reference.optString("name"), reference.optString("role"))
                            .filter(String::isNotBlank)
                            .joinToString(" · ")
                        Text(details, style = MaterialTheme.typography.bodyMedium)
                    }
                }
            }
        }
    }
}

/**
 * Stateless card. It shows what it is given and reports every tap through its callbacks, so state
 * changes happen in the caller.
 */
@Composable
fun ContactDetailCard(
    name: String,
    phone: String,
    identity: String,
    existing: Boolean,
    canCall: Boolean,
    onClose: () -> Unit,
    onEdit: () -> Unit,
    onCall: () -> Unit,
    favorite: @Composable () -> Unit,
    extraIdentity: @Composable ColumnScope.() -> Unit = {}
) {
    val primary = MaterialTheme.colorScheme.primary
    val shape = RoundedCornerShape(24.dp)
    // Keeps the card 48dp shorter than the screen but never under 160dp. A 700dp screen gives
    // 652dp, while a 180dp screen would give 132dp and is raised to 160dp.
    val maxCardHeight = (LocalConfiguration.current.screenHeightDp.dp - 48.dp)
        .coerceAtLeast(160.dp)
    // Padding comes before widthIn, so the 24dp margins sit outside the 520dp cap. The border uses
    // the same shape as the surface.
    Surface(
        modifier = Modifier
            .padding(horizontal = 24.dp, vertical = 12.dp)
            .widthIn(max = 520.dp)
            .fillMaxWidth()
            .heightIn(max = maxCardHeight)
            .border(1.dp, primary.copy(alpha = 0.42f), shape),
        shape = shape,
        color = Color(0xF21A1B22),
        shadowElevation = 12.dp
    ) {
        Column(
            modifier = Modifier
                .background(
                    Brush.linearGradient(
                        listOf(
                            Color(0x447B3EDD),
                            Color.Transparent,
                            Color(0x33237A4B)
                        )
                    )
                )
                .padding(20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The close row sits outside the scrolling column, so it stays visible however long
            // the contact details are.
            Row(Modifier.fillMaxWidth(), Arrangement.End, Alignment.Top) {
                IconButton(
                    onClick = onClose,
                    modifier = Modifier
                        .size(48.dp)
                        .semantics { contentDescription = "Close contact" }
                ) {
                    DetailGlyph('\uE5CD')
                }
            }

            // The weight gives this column only the height left after the close row, spacers,
            // divider and buttons, under the heightIn cap. Long content scrolls here and the
            // action buttons stay on screen.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(18.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    Box(
                        modifier = Modifier
                            .size(56.dp)
                            .background(
                                Brush.linearGradient(listOf(primary, Color(0xFF7436CA))),
                                RoundedCornerShape(16.dp)
                            ),
                        contentAlignment = Alignment.Center
                    ) {
                        // Uses the first character after trimming, uppercased. A blank name shows
                        // "?".
                        Text(
                            name.trim().firstOrNull()?.uppercaseChar()?.toString() ?: "?",
                            color = Color.White,
                            fontSize = 28.sp,
                            fontWeight = FontWeight.Medium
                        )
                    }
                    // The weight lets the name take the row's leftover width, so the avatar and
                    // favorite slot keep their size while long names ellipsize after three lines.
                    Text(
                        name,
                        modifier = Modifier.weight(1f),
                        color = primary,
                        fontWeight = FontWeight.SemiBold,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 3,
                        style = MaterialTheme.typography.titleLarge
                    )
                    // The favorite slot is framed only for an existing contact, so an unsaved
                    // number has nothing to favorite.
                    if (existing) {
                        Box(
                            modifier = Modifier
                                .background(primary.copy(alpha = 0.10f), PhoneFieldShape)
                                .border(1.dp, primary.copy(alpha = 0.25f), PhoneFieldShape),
                            contentAlignment = Alignment.TopStart
                        ) {
                            favorite()
                        }
                    }
                }

                // A blank identity line is omitted entirely rather than leaving an empty gap in
                // the spaced column.
                if (identity.isNotBlank()) {
                    Text(
                        identity,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    DetailGlyph('\uE0CD')
                    // Shows placeholder text instead of an empty row when phone is blank.
                    Text(
                        phone.ifBlank { "No phone number" },
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.titleMedium
                    )
                }
                // Runs inside the scrolling column's scope after the phone row, so any extra
                // content scrolls with the other details.
                extraIdentity()
            }

            Spacer(Modifier.height(20.dp))
            HorizontalDivider(color = primary.copy(alpha = 0.18f))
            Spacer(Modifier.height(20.dp))

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The label and glyph depend on existing, but the click always goes to onEdit. The
                // caller decides whether that edits a contact or creates one.
                OutlinedButton(
                    onClick = onEdit,
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = 52.dp),
                    shape = PhoneFieldShape,
                    border = BorderStroke(1.dp, primary.copy(alpha = 0.75f)),
                    contentPadding = PaddingValues(horizontal = 8.dp, vertical = 10.dp)
                ) {
                    DetailGlyph(if (existing) '\uE3C9' else '\uE7FE')
                    Spacer(Modifier.width(6.dp))
                    Text(if (existing) "Edit contact" else "Create contact", fontSize = 13.sp)
                }
                // Both buttons share the row equally through weight(1f), and Call is greyed out
                // when canCall is false.
                Button(
                    onClick = onCall,
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = 52.dp),
                    enabled = canCall,
                    shape = PhoneFieldShape,
                    colors = phoneCallColors(),
                    contentPadding = PaddingValues(horizontal = 8.dp, vertical = 10.dp)
                ) {
                    Text("Call")
                }
            }
        }
    }
}

@Composable
private fun DetailGlyph(value: Char) {
    // Draws a single character in the bundled R.font.material_icons font at a fixed 23sp.
    val family = FontFamily(Font(R.font.material_icons))
    Text(value.toString(), fontSize = 23.sp, fontFamily = family)
}
