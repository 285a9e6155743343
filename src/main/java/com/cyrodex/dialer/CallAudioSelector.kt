/*
 * Builds the call audio route picker as a Compose dialog. CallAudioSelector lays out rows in a
 * fixed order: earpiece, then Bluetooth endpoints or a fallback button, then saved but
 * disconnected headphones, speaker, wired headsets, and finally status text and a settings link.
 * Each endpoint row goes through choice, which works out whether the row is selected, saved or
 * enabled, and where its click goes. All state arrives as parameters and every button calls
 * feedback before its callback, so the caller owns the actual routing, saved preferences and
 * permission requests. When idleSelection is true, the earpiece and speaker rows store a default
 * through onPreferBuiltIn instead of switching a live endpoint.
 */
package com.cyrodex.dialer

import android.content.res.Configuration
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.telecom.CallEndpointCompat
import com.cyrodex.dialer.telephony.CallRoute

/**
 * Maps an endpoint type to one character drawn with the material_icons font; null and every other
 * type, earpiece included, fall to the else glyph.
 */
internal fun audioRouteGlyph(type: Int?) = when (type) {
    CallEndpointCompat.TYPE_BLUETOOTH -> '\uE1A7'
    CallEndpointCompat.TYPE_SPEAKER -> '\uE050'
    CallEndpointCompat.TYPE_WIRED_HEADSET -> '\uE310'
    else -> '\uE0CD'
}

/**
 * bluetoothOnly hides the earpiece, speaker and wired rows and changes the title, but the
 * Bluetooth and saved-headphone sections still render; routePending disables the route buttons but
 * not the settings links or Close.
 */
@Composable
internal fun CallAudioSelector(
    endpoints: List<CallEndpointCompat>,
    current: CallEndpointCompat?,
    bluetoothAllowed: Boolean,
    permissionStatus: String?,
    routePending: Boolean,
    feedback: () -> Unit,
    onPermission: () -> Unit,
    onSettings: () -> Unit,
    onSelect: (CallEndpointCompat) -> Unit,
    onDismiss: () -> Unit,
    connectedHeadsets: List<CallRoute> = emptyList(),
    preferredHeadset: CallRoute? = null,
    onPreferHeadphones: (CallRoute) -> Unit = {},
    onBluetoothSettings: () -> Unit = {},
    bluetoothOnly: Boolean = false,
    idleSelection: Boolean = false,
    savedBuiltIn: Int? = null,
    onPreferBuiltIn: (Int) -> Unit = {},
) {
    // The column is height-capped (180dp in landscape, 420dp otherwise) and scrolls, so long
    // endpoint lists stay inside the dialog.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (bluetoothOnly) "Bluetooth" else "Audio") },
        text = {
            val isLandscape = LocalConfiguration.current.orientation ==
                Configuration.ORIENTATION_LANDSCAPE
            Column(
                modifier = Modifier
                    .heightIn(max = if (isLandscape) 180.dp else 420.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // singleOrNull gives null when there is no earpiece or more than one, so the row
                // then says "Not available" unless idle, where it stays clickable as a default
                // choice.
                val earpiece = endpoints.singleOrNull { it.type == CallEndpointCompat.TYPE_EARPIECE }
                if (!bluetoothOnly) {
                    choice(idleSelection, current, savedBuiltIn, preferredHeadset, routePending, onPreferBuiltIn, feedback,
                        onPermission, onSelect,
                        "Earpiece", CallEndpointCompat.TYPE_EARPIECE, earpiece, if (earpiece == null && !idleSelection) "Not available" else
                            null,
                    )
                }
                val bluetooth = endpoints.filter { it.type == CallEndpointCompat.TYPE_BLUETOOTH }
                // Three cases in order: no Bluetooth permission shows a request button, permission
                // with no endpoint and no connected headset shows a pairing prompt, otherwise the
                // headsets are listed.
                if (!bluetoothAllowed) {
                    OutlinedButton(
                        onClick = { feedback(); onPermission() },
                        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                        enabled = !routePending,
                    ) { Text("Bluetooth") }
                } else if (bluetooth.isEmpty() && connectedHeadsets.isEmpty()) {
                    // Opens Bluetooth settings rather than selecting anything, since there is
                    // nothing to route to yet.
                    OutlinedButton(
                        onClick = { feedback(); onBluetoothSettings() },
                        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                        enabled = !routePending,
                    ) { Text("Pair headphones") }
                    Text("No call headphones detected", style = MaterialTheme.typography.bodySmall)
                } else {
                    // Each Bluetooth endpoint gets its own row with its name as the reason line;
                    // choice marks it saved when its name matches preferredHeadset ignoring case.
                    bluetooth.forEach { endpoint ->
                        choice(
                            idleSelection, current, savedBuiltIn, preferredHeadset, routePending, onPreferBuiltIn, feedback, onPermission, onSelect,
                            "Bluetooth", CallEndpointCompat.TYPE_BLUETOOTH, endpoint,
                            endpoint.name.toString(),
                        )
                    }
                    // Headsets known to the system but not yet offered as a call endpoint
                    connectedHeadsets.filter { route -> bluetooth.none { it.name.toString().equals(route.name, true) } }.forEach { route ->
                        val selected = preferredHeadset?.id == route.id
                        // These rows store the headset for the next call instead of switching
                        // audio, and "chosen" is decided by id, not name. Example: a connected
                        // headset named "Buds" is listed here only if no endpoint is named "buds"
                        // in any case; an endpoint "BUDS" hides it.
                        OutlinedButton(
                            onClick = { feedback(); onPreferHeadphones(route) },
                            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).semantics { if (preferredHeadset?.id == route.id) contentDescription = "Headphones chosen for next call" },
                            enabled = !routePending,
                            colors = ButtonDefaults.outlinedButtonColors(containerColor = if (selected) MaterialTheme.colorScheme.primaryContainer else Color.Transparent),
                        ) {
                            Text(audioRouteGlyph(CallEndpointCompat.TYPE_WIRED_HEADSET).toString(), fontFamily = FontFamily(Font(R.font.material_icons)), fontSize = 23.sp)
                            Spacer(Modifier.width(12.dp))
                            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                                Text("Bluetooth")
                                Text(route.name, style = MaterialTheme.typography.bodySmall)
                                if (preferredHeadset?.id == route.id) Text("Saved", style = MaterialTheme.typography.labelSmall)
                            }
                        }
                    }
                }
                // Saved headphones that are neither connected nor offered as an endpoint
                val preferred = preferredHeadset?.takeIf { route ->
                    connectedHeadsets.none { it.name.equals(route.name, true) } && bluetooth.none { it.name.toString().equals(route.name, true) }
                }
                // preferred is non-null only when the saved headset matches neither a connected
                // headset nor an endpoint by case-insensitive name; its button sends the user to
                // Bluetooth settings to reconnect.
                if (preferred != null) {
                    OutlinedButton(
                        onClick = { feedback(); onBluetoothSettings() },
                        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                        enabled = !routePending,
                    ) {
                        Text(audioRouteGlyph(CallEndpointCompat.TYPE_BLUETOOTH).toString(), fontFamily = FontFamily(Font(R.font.material_icons)), fontSize = 23.sp)
                        Spacer(Modifier.width(12.dp))
                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                            Text(preferred.name)
                            Text("Saved · Disconnected", style = MaterialTheme.typography.labelSmall)
                        }
                    }
                }
                // Same single-endpoint rule as the earpiece: missing or duplicated speakers show
                // "Not available" outside idle selection.
                val speaker = endpoints.singleOrNull { it.type == CallEndpointCompat.TYPE_SPEAKER }
                if (!bluetoothOnly) {
                    choice(idleSelection, current, savedBuiltIn, preferredHeadset, routePending, onPreferBuiltIn, feedback,
                        onPermission, onSelect,
                        "Speaker", CallEndpointCompat.TYPE_SPEAKER, speaker, if (speaker == null && !idleSelection) "Not available" else
                            null,
                    )
                }
                // Only wired endpoints that exist are listed, one row each, so no "Not available"
                // text appears for this type.
                if (!bluetoothOnly) {
                    endpoints.filter { it.type == CallEndpointCompat.TYPE_WIRED_HEADSET }.forEach { endpoint ->
                        choice(idleSelection, current, savedBuiltIn, preferredHeadset, routePending, onPreferBuiltIn, feedback,
                            onPermission, onSelect,
                            "Wired headset", endpoint.type, endpoint, endpoint.name.toString(),
                        )
                    }
                }
                // Status lines come after the routes so the route rows keep their positions while
                // a switch is pending.
                if (routePending) Text("Switching audio...", style = MaterialTheme.typography.bodySmall)
                permissionStatus?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                // Exactly one of these two links shows, picked by bluetoothAllowed, and neither is
                // disabled by routePending.
                if (bluetoothAllowed) TextButton(onClick = { feedback(); onBluetoothSettings() }) { Text("Bluetooth settings") }
                if (!bluetoothAllowed) TextButton(onClick = { feedback(); onSettings() }) { Text("Settings") }
            }
        },
        confirmButton = { TextButton(onClick = { feedback(); onDismiss() }) { Text("Close") } },
    )
}

/**
 * Renders one route row; clicks go first to onPermission when permission is set, then to
 * onPreferBuiltIn for an idle earpiece or speaker, else to onSelect with the endpoint, doing
 * nothing when it is null.
 */
@Composable private fun choice(
    idleSelection: Boolean,
    current: CallEndpointCompat?,
    savedBuiltIn: Int?,
    preferredHeadset: CallRoute?,
    pending: Boolean,
    onPreferBuiltIn: (Int) -> Unit,
    feedback: () -> Unit,
    onPermission: () -> Unit,
    onSelect: (CallEndpointCompat) -> Unit, label: String, type: Int, endpoint: CallEndpointCompat?, reason: String? = null, permission: Boolean = false,
) {
    // The endpoint != null check stops a false match when both endpoint and current are null:
    // their identifiers would both be null and compare equal. A row is never shown selected during
    // idle selection.
    val selected = !idleSelection && endpoint?.identifier == current?.identifier && endpoint != null
    // && binds tighter than ||, so saved is (idle and savedBuiltIn equals this type) or (a
    // Bluetooth endpoint whose name equals the saved headset's name ignoring case). Example: idle
    // with savedBuiltIn = TYPE_SPEAKER marks only the speaker row.
    val saved = idleSelection && savedBuiltIn == type || type == CallEndpointCompat.TYPE_BLUETOOTH && endpoint != null && preferredHeadset?.name.equals(endpoint.name.toString(), true)
    // While idle, earpiece and speaker can be chosen as the default even without an endpoint
    val selectableIdle = idleSelection && (type == CallEndpointCompat.TYPE_EARPIECE || type == CallEndpointCompat.TYPE_SPEAKER)
    // A row without an endpoint stays enabled only as a permission button or an idle earpiece or
    // speaker choice, and all rows are disabled while a route change is pending.
    val interactive = !pending && (permission || selectableIdle || endpoint != null)
    // Selected uses a fixed container color with white content, saved uses primaryContainer, and
    // anything else is transparent, so selected wins when both apply.
    OutlinedButton(
        onClick = { feedback(); if (permission) onPermission() else if (selectableIdle) onPreferBuiltIn(type) else endpoint?.let(onSelect) },
        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
        enabled = interactive,
        colors = ButtonDefaults.outlinedButtonColors(
            containerColor = when { selected -> Color(0xFF237A4B); saved -> MaterialTheme.colorScheme.primaryContainer; else -> Color.Transparent },
            contentColor = if (selected) Color.White else MaterialTheme.colorScheme.onSurface,
        ),
    ) {
        // The glyph follows the type argument, so rows without an endpoint still show their icon.
        Text(audioRouteGlyph(type).toString(), fontFamily = FontFamily(Font(R.font.material_icons)), fontSize = 23.sp)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
            Text(label)
            // Bluetooth rows say "Connected" and other rows "Selected"; "Saved" appears only when
            // the row is not selected, so the two labels never show together.
            if (selected) Text(if (type == CallEndpointCompat.TYPE_BLUETOOTH) "Connected" else "Selected", style = MaterialTheme.typography.labelSmall)
            if (saved && !selected) Text("Saved", style = MaterialTheme.typography.labelSmall)
            reason?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
        }
    }
}
