/*
 * Draws a horizontally scrolling row of single-line text tabs, one per string in values, and
 * reports a tap by passing the tapped string to onSelect. Nothing is stored here: the caller owns
 * the selected value and must pass the new one back to move the highlight.
 */
package com.cyrodex.dialer

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

/**
 * Tabs match selected by string equality, so two equal values would both show as selected. If
 * selected matches no entry, no tab is highlighted.
 */
@Composable
fun CompactPhoneTabs(
    values: List<String>,
    selected: String,
    onSelect: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // horizontalScroll lets many tabs overflow the width instead of shrinking. selectableGroup
    // presents them to accessibility services as one set.
    Row(
        modifier = modifier
            .horizontalScroll(rememberScrollState())
            .selectableGroup(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Each tab keeps at least a 48 by 48 dp touch target. Because padding comes after
        // selectable, the padded area also responds to taps.
        values.forEach { value ->
            Column(
                modifier = Modifier
                    .widthIn(min = 48.dp)
                    .heightIn(min = 48.dp)
                    .selectable(
                        selected = selected == value,
                        role = Role.Tab,
                        onClick = { onSelect(value) },
                    )
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Text color is the only visual cue for selection: primary when selected,
                // onSurfaceVariant otherwise.
                Text(
                    value,
                    color = if (selected == value) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    style = MaterialTheme.typography.labelLarge,
                )
            }
        }
    }
}
