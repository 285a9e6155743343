/*
 * Shows a full-width button that opens a dropdown of the tones in TouchFeedback.tones, where each
 * tone can be picked or previewed. Picking a tone saves it through touch.selectTone and also keeps
 * it in local state, so the label and check mark update at once. A failed preview shows
 * touch.soundStatus() below the control. While active is true, preview buttons are disabled and a
 * fixed note replaces any status text.
 */
package com.cyrodex.dialer

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

@Composable
internal fun ClickToneSelector(touch: TouchFeedback, active: Boolean) {
    // Keyed on touch, so a different TouchFeedback instance re-reads its own selected tone instead
    // of keeping the previous one.
    var selected by remember(touch) { mutableStateOf(touch.selectedTone()) }
    var expanded by remember { mutableStateOf(false) }
    // Null means nothing to show; it is set only when a preview fails and is cleared when a tone
    // is chosen.
    var previewStatus by remember { mutableStateOf<String?>(null) }
    Box(contentAlignment = Alignment.TopStart) {
        OutlinedButton(
            onClick = { expanded = true },
            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)
            ) {
            Text("Click sound: ${selected.name}", Modifier.weight(1f))
            Text("▾")
        }
        DropdownMenu(expanded, { expanded = false }) {
            TouchFeedback.tones.forEach { t ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Writes the choice to touch before updating local state, then closes the menu
                    // and drops any stale preview error.
                    TextButton(
                        onClick = {
                            touch.selectTone(t.key)
                            selected = t
                            expanded = false
                            previewStatus = null
                        },
                        modifier = Modifier.weight(1f).heightIn(min = 48.dp)
                        ,
                    ) {
                        // Compares by key, so the check mark follows whichever tone has the same
                        // key as the selection.
                        Text(if (selected.key == t.key) "✓ ${t.name}" else t.name)
                    }
                    IconButton(
                        onClick = {
                            previewStatus = if (touch.preview(t.key)) {
                                null
                            } else {
                                touch.soundStatus()
                            }
                        },
                        enabled = !active,
                        modifier = Modifier
                            .size(48.dp)
                            .semantics { contentDescription = "Preview ${t.name}" },
                    ) { Icon(Icons.Outlined.PlayArrow, null) }
                }
            }
        }
    }
    // The status text is hidden here but not cleared, so it shows again once active becomes false.
    if (active) {
        Text("Preview after the call", style = MaterialTheme.typography.bodySmall)
    } else {
        previewStatus?.let {
            Text(it, style = MaterialTheme.typography.bodySmall)
        }
    }
}
