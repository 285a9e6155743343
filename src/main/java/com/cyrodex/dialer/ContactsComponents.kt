/*
 * Renders a contacts screen: a searchable list split into tabs, where each row shows an
 * availability badge, a favorite toggle and a call button, plus a dialog for adding or editing a
 * contact. ContactsSection gets per-contact user metadata and a snapshot of pre-split rows from
 * the caches it is given, or else computes them through workerProjectionState. It then narrows the
 * rows by the query and tab. Local state flags decide when ContactEditor or ContactDetailSheet
 * opens. ContactEditor checks the name and phone, then saves in a coroutine through
 * ContactFeatures.save and reports the result via onStatus.
 */
package com.cyrodex.dialer

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyrodex.dialer.data.ContactFeatures
import com.cyrodex.dialer.data.ContactRow
import com.cyrodex.dialer.data.ContactSnapshot
import com.cyrodex.dialer.data.DialerDatabase
import com.cyrodex.dialer.data.PhoneNumbers
import org.json.JSONObject
import kotlinx.coroutines.launch

/**
 * Declared on ColumnScope so that weight(1f) can size the LazyColumn. A non-null cachedSnapshot or
 * cachedUsers replaces the section's own computation of that value. Because initialFilter is the
 * rememberSaveable key, passing a different initialFilter resets the selected tab.
 */
@Composable
fun ColumnScope.ContactsSection(
    contacts: List<ContactRow>,
    importedMetadata: Map<String, JSONObject>,
    database: DialerDatabase,
    feedback: () -> Unit,
    onDial: (ContactRow) -> Unit,
    onStatus: (String) -> Unit,
    cachedSnapshot: ContactSnapshot? = null,
    cachedUsers: Map<String, JSONObject?>? = null,
    compactLandscape: Boolean = false,
    initialFilter: String = "All",
) {
    // Without cachedUsers, this subscribes to the userContactMetadata flow, remembered per
    // database instance, and turns its rows into a map keyed by contact id. Until the first
    // emission and projection arrive, users is an empty map.
    val users: Map<String, JSONObject?> = cachedUsers ?: run {
        val userRows = workerFlowState(remember(database) { database.dao().userContactMetadata() }, emptyList()).value
        workerProjectionState(emptyMap(), userRows) { ContactFeatures.metadata(userRows) }.value
    }
    // The snapshot is rebuilt when contacts, users or importedMetadata change. An empty
    // ContactSnapshot() is shown until the first result exists.
    val snapshot = cachedSnapshot
        ?: workerProjectionState(ContactSnapshot(), contacts, users, importedMetadata) {
            ContactFeatures.snapshot(contacts, users, importedMetadata)
        }.value
    // The query uses plain remember, so it is lost on configuration change. The filter survives
    // because it is saveable.
    var query by remember { mutableStateOf("") }
    var filter by rememberSaveable(initialFilter) { mutableStateOf(initialFilter) }
    var visibleLimit by remember { mutableIntStateOf(100) }
    var editorVisible by remember { mutableStateOf(false) }
    var editing by remember { mutableStateOf<ContactRow?>(null) }
    // The detail sheet opens only when detailPhone is non-null. Tapping a contact with no usable
    // phone sets detail but shows nothing.
    var detail by remember { mutableStateOf<ContactRow?>(null) }
    var detailPhone by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // matches() must consume the whole string: a plus sign, a digit from 1 to 9, then 6 to 14
    // digits, so 7 to 15 digits in total. For example, "+390612345678" passes, while "0612345678"
    // and "+0612345678" fail.
    val e164 = remember { Regex("""\+[1-9][0-9]{6,14}""") }
    // The rows for the current tab come precomputed from the snapshot. A filter string with no
    // entry in defaultRowsByFilter yields an empty list.
    val defaultRows = snapshot.defaultRowsByFilter[filter].orEmpty()
    val filtered = if (query.isBlank()) {
        defaultRows
    } else {
        // Until the keyed projection finishes, the unfiltered tab rows stay visible. The
        // projection reruns when the rows, query, filter or either metadata map changes.
        workerProjectionState(defaultRows, defaultRows, query, filter, users, importedMetadata) {
            defaultRows.filter { row ->
                val rowUser = users[row.id]
                val imported = importedMetadata[row.id]
                val rowIsE164 = row.e164.matches(e164)
                // A row passes only if all three checks hold. First, one of the five text fields
                // contains the query, ignoring case. Second, on Directory the number must not be
                // E.164, Favorites and Clients accept either kind, and All and Hotels require
                // E.164. Third, the tab's own tag must match. Clients needs category
                // "confirmed_client" and hotel true together. A row without imported metadata
                // fails Hotels and Clients, because the null-safe lookups give null, not true.
                listOf(
                    row.name,
                    row.e164,
                    imported?.optString("phone").orEmpty(),
                    ContactFeatures.detail("company", rowUser, imported),
                    ContactFeatures.detail("role", rowUser, imported),
                ).any { it.contains(query, ignoreCase = true) } &&
                    when (filter) {
                        "Favorites" -> true
                        "Clients" -> true
                        "Directory" -> !rowIsE164
                        else -> rowIsE164
                    } &&
                    when (filter) {
                        "Hotels" -> imported?.optBoolean("hotel") == true
                        "Clients" ->
                            imported?.optString("category") == "confirmed_client" &&
                                imported?.optBoolean("hotel", false) == true
                        "Favorites" -> ContactFeatures.favorite(rowUser)
                        else -> true
                    }
            }
        }.value
    }
    val contactCount = filtered.size
    // The count label uses the filtered size with a noun for each tab, such as "12 accounts" on
    // Clients.
    val countNoun = when (filter) {
        "Directory" -> "directory entries"
        "Clients" -> "accounts"
        else -> "contacts"
    }
    // In the compact landscape layout, the title, count, search and add button share one row and
    // CompactPhoneTabs holds the tabs. Otherwise the layout stacks a search row, scrolling chips
    // and the count.
    if (compactLandscape) {
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Column(Modifier.widthIn(max = 180.dp)) {
                Text("Contacts", style = MaterialTheme.typography.titleLarge)
                Text(
                    "$contactCount $countNoun",
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            PhoneSearchField(
                query,
                {
                    // Each new query resets visibleLimit to 100, as does each tab change.
                    query = it
                    visibleLimit = 100
                },
                "Search contacts",
                Modifier.weight(1f),
                feedback,
            )
            // Clearing editing before showing the editor puts the dialog into "Add contact" mode.
            IconButton(
                { feedback(); editing = null; editorVisible = true },
                Modifier.size(48.dp).semantics { contentDescription = "Add contact" },
            ) { ContactGlyph('\ue145') }
        }
        // These five labels are the filter keys themselves. They must match the keys of
        // defaultRowsByFilter and the when branches above.
        CompactPhoneTabs(listOf("All", "Favorites", "Clients", "Hotels", "Directory"), filter, { feedback(); filter = it; visibleLimit = 100 }, Modifier.fillMaxWidth())
    } else {
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            PhoneSearchField(
                query,
                {
                    query = it
                    visibleLimit = 100
                },
                "Search contacts",
                Modifier.weight(1f),
                feedback,
            )
            IconButton(
                { feedback(); editing = null; editorVisible = true },
                Modifier.size(48.dp).semantics { contentDescription = "Add contact" },
            ) { ContactGlyph('\ue145') }
        }
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            listOf("All", "Favorites", "Clients", "Hotels", "Directory").forEach { value ->
                val selected = filter == value
                FilterChip(
                    selected = selected,
                    onClick = { feedback(); filter = value; visibleLimit = 100 },
                    label = { Text(value) },
                    leadingIcon = value.takeIf { it == "Favorites" }?.let { { FavoriteStar(filter == value) } },
                )
            }
        }
        Text(
            "$contactCount $countNoun",
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
    // The empty-state messages are checked in order. For example, with no contacts at all,
    // Favorites with a blank query still shows the star hint rather than "No contacts yet".
    if (filtered.isEmpty()) {
        Text(
            if (filter == "Favorites" && query.isBlank()) {
                "Tap a star to add a favorite"
            } else if (contacts.isEmpty()) {
                "No contacts yet"
            } else {
                "No matching contacts"
            },
            Modifier.padding(vertical = 24.dp),
        )
    }
    LazyColumn(Modifier.fillMaxWidth().weight(1f)) {
        // Items are keyed by id, and LazyColumn rejects duplicate keys, so ids must be unique
        // within filtered.
        items(filtered, key = { it.id }) { contact ->
            val userContact = users[contact.id]
            val imported = importedMetadata[contact.id]
            val rawPhone = imported?.optString("phone").orEmpty()
            val roleDetail = ContactFeatures.detail("role", userContact, imported)
            val companyDetail = ContactFeatures.detail("company", userContact, imported)
            // The status lookup depends on the number. A valid E.164 number is looked up in
            // clientAvailability. Otherwise a non-blank imported phone is looked up in
            // directoryAvailability. With neither, status and label are null.
            val status = when {
                contact.e164.matches(e164) -> ContactFeatures.availabilityStatus(contact.e164, snapshot.clientAvailability)
                rawPhone.isNotBlank() -> ContactFeatures.availabilityStatus(rawPhone, snapshot.directoryAvailability)
                else -> null
            }
            val statusLabel = when (status) {
                ContactAvailabilityStatus.AVAILABLE -> "Available"
                ContactAvailabilityStatus.UNAVAILABLE -> "Unavailable"
                ContactAvailabilityStatus.UNKNOWN -> "Unknown"
                null -> null
            }
            // When a user metadata object exists, only its latest_at is read, even if the key is
            // missing there and present in imported. A zero or absent value hides the time line.
            val latestAt = (userContact ?: imported)?.optLong("latest_at", 0)?.takeIf { it > 0 }
            Row(
                Modifier
                    .clickable {
                        feedback()
                        detail = contact
                        // The raw imported phone takes priority over the E.164 number. This lets
                        // directory entries open the detail sheet with their unformatted number.
                        detailPhone = rawPhone.takeIf { it.isNotBlank() }
                            ?: if (contact.e164.matches(e164)) contact.e164 else null
                    }
                    .padding(vertical = 8.dp)
                    .sizeIn(minHeight = 56.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // avatarSelected picks the primary container colors. Otherwise the avatar uses the
                // tertiary container colors.
                ContactAvatar(
                    ContactFeatures.initials(contact.name),
                    statusLabel,
                    if (ContactFeatures.avatarSelected(contact.id)) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.tertiaryContainer,
                    if (ContactFeatures.avatarSelected(contact.id)) MaterialTheme.colorScheme.onPrimaryContainer else MaterialTheme.colorScheme.onTertiaryContainer,
                    status,
                )
                Column(Modifier.weight(1f)) {
                    val e164Text = if (contact.e164.matches(e164)) contact.e164 else "No phone number"
                    Text(contact.name, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(e164Text, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    if (roleDetail.isNotBlank() || companyDetail.isNotBlank()) {
                        // Role and company are joined as "Buyer at Harbor Inn". When only one is
                        // set, it appears alone with no " at ".
                        Text(
                            listOf(roleDetail, companyDetail).filter { it.isNotBlank() }.joinToString(" at "),
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                    if (latestAt != null) {
                        Text(
                            ContactFeatures.minutesAgo(latestAt),
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
                // The toggle writes the opposite of the favorite flag read at composition. The
                // star changes once the updated users map reaches this composable.
                PhoneIconButton(if (ContactFeatures.favorite(userContact)) "star" else "star_outline", { feedback(); scope.launch { ContactFeatures.setFavorite(database, contact.id, !ContactFeatures.favorite(userContact)) } }, "Toggle favorite")
                // The call button appears only for numbers that match the E.164 pattern.
                if (contact.e164.matches(e164)) {
                    PhoneIconButton(
                        "call",
                        { feedback(); onDial(contact) },
                        "Call contact directly",
                        Modifier,
                        MaterialTheme.colorScheme.primary,
                    )
                }
            }
            // The inset start padding of 54 dp roughly lines the divider up with the text column
            // rather than the avatar.
            PhoneSectionDivider(Modifier.padding(start = 54.dp))
        }
    }
    // The editor looks up user and imported metadata by the id of editing. It closes itself
    // through onDismiss or onSaved.
    if (editorVisible) {
        val contact = editing
        ContactEditor(
            original = contact,
            user = contact?.let { users[it.id] },
            imported = contact?.let { importedMetadata[it.id] },
            database = database,
            feedback = feedback,
            onDismiss = { editorVisible = false },
            onSaved = { editorVisible = false },
            onStatus = onStatus,
        )
    }
    // Dialing from the sheet first clears detailPhone to close the sheet. It then passes the
    // displayed contact with e164 replaced by the requested number, which may be a raw directory
    // phone.
    detailPhone?.let { phone ->
        val contact = detail
        ContactDetailSheet(
            original = contact,
            phone = phone,
            database = database,
            importedMetadata = importedMetadata,
            feedback = feedback,
            onDial = { requestedPhone ->
                detailPhone = null
                detail?.let {
                    onDial(
                        ContactFeatures.displayed(it, users[it.id], importedMetadata[it.id])
                            .copy(e164 = requestedPhone),
                    )
                }
            },
            onDismiss = { detailPhone = null },
            onStatus = onStatus,
        )
    }
}

/**
 * Field state is keyed on original?.id, so opening the dialog for a different contact reloads the
 * fields. The saving and error values are not keyed.
 */
@Composable
fun ContactEditor(
    original: ContactRow?,
    user: JSONObject?,
    imported: JSONObject?,
    database: DialerDatabase,
    feedback: () -> Unit,
    onDismiss: () -> Unit,
    onSaved: () -> Unit,
    onStatus: (String) -> Unit,
) {
    val displayed = original?.let { ContactFeatures.displayed(it, user, imported) }
    var name by remember(original?.id) {
        // The placeholder name "Unknown contact" becomes an empty field, so the user has to type a
        // real name.
        mutableStateOf(displayed?.name.orEmpty().takeIf { it != "Unknown contact" }.orEmpty())
    }
    var phone by remember(original?.id) {
        // The phone falls back in order: the displayed e164, then the user's "phone" if that key
        // exists, then the imported phone, then empty.
        mutableStateOf(
            displayed?.e164.orEmpty().ifBlank {
                user?.takeIf { it.has("phone") }?.optString("phone")
                    ?: imported?.optString("phone").orEmpty()
            },
        )
    }
    var notes by remember(original?.id) { mutableStateOf(displayed?.notes.orEmpty()) }
    var company by remember(original?.id) {
        mutableStateOf(ContactFeatures.detail("company", user, imported))
    }
    var role by remember(original?.id) { mutableStateOf(ContactFeatures.detail("role", user, imported)) }
    var saving by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // Dismissing by tapping outside is ignored while a save is running.
    AlertDialog(
        onDismissRequest = { if (!saving) onDismiss() },
        confirmButton = {
            TextButton(
                onClick = {
                    feedback()
                    error = null
                    if (name.isBlank()) {
                        error = "Enter a contact name"
                        // The labelled return leaves only the onClick lambda, so the dialog stays
                        // open with the error shown.
                        return@TextButton
                    }
                    val normalized = runCatching {
                        // Used only as validation with region "IT". save receives the raw
                        // phone text, not the normalized result.
                        PhoneNumbers.normalize(phone, "IT")
                    }
                    if (normalized.isFailure) {
                        error = "Enter a valid phone number"
                        return@TextButton
                    }
                    saving = true
                    scope.launch {
                        // On success, onStatus runs before onSaved closes the dialog. On an
                        // exception, its message appears and the dialog stays open. The finally
                        // block re-enables the fields in both cases.
                        try {
                            ContactFeatures.save(database, original, name, phone, notes, company, role)
                            onStatus("Contact saved")
                            onSaved()
                        } catch (e: Exception) {
                            error = e.message ?: "Could not save contact"
                        } finally {
                            saving = false
                        }
                    }
                },
                enabled = !saving,
            ) { Text(if (saving) "Saving…" else "Save") }
        },
        dismissButton = { TextButton({ feedback(); onDismiss() }, enabled = !saving) { Text("Cancel") } },
        title = { Text(if (original == null) "Add contact" else "Edit contact") },
        text = {
            Column(
                Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                OutlinedTextField(name, { name = it }, label = { Text("Name") }, enabled = !saving, singleLine = true)
                OutlinedTextField(phone, { phone = it }, label = { Text("Phone") }, enabled = !saving, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone))
                OutlinedTextField(company, { company = it }, label = { Text("Company") }, enabled = !saving, singleLine = true)
                OutlinedTextField(role, { role = it }, label = { Text("Role") }, enabled = !saving, singleLine = true)
                OutlinedTextField(notes, { notes = it }, label = { Text("Notes") }, enabled = !saving)
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
    )
}

/**
 * Draws one character from the bundled material_icons font at 23 sp as an icon.
 */
@Composable
private fun ContactGlyph(code: Char) {
    Text(
        code.toString(),
        fontFamily = FontFamily(Font(R.font.material_icons)),
        fontSize = 23.sp,
    )
}
