/*
 * Provides the two row shapes the settings screen uses: a plain clickable list row, and a switch
 * row built on top of it.
 */
package com.telriro.movindo.ui.screens.settings

import androidx.compose.foundation.clickable
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * One settings row; the whole row is clickable.
 */
@Composable
internal fun SettingsItem(
    icon: ImageVector,
    title: String,
    subtitle: String,
    onClick: () -> Unit,
    trailingContent: @Composable (() -> Unit)? = null
) {
    // A null trailingContent leaves the trailing slot empty, and the leading icon carries no
    // content description.
    ListItem(
        modifier = Modifier.clickable(onClick = onClick),
        leadingContent = { Icon(icon, contentDescription = null) },
        headlineContent = { Text(title) },
        supportingContent = { Text(subtitle) },
        trailingContent = trailingContent
    )
}

/**
 * A settings row with a switch; tapping the row toggles it like the switch itself.
 */
@Composable
internal fun SettingsSwitchItem(
    icon: ImageVector,
    title: String,
    subtitle: String,
    isChecked: Boolean,
    onCheckedChange: (Boolean) -> Unit
) {
    // Holds no state of its own. A row tap and the switch both hand the negation of isChecked to
    // onCheckedChange, and the switch only moves once the caller passes a new isChecked back.
    SettingsItem(
        icon = icon,
        title = title,
        subtitle = subtitle,
        onClick = { onCheckedChange(!isChecked) },
        trailingContent = { Switch(checked = isChecked, onCheckedChange = onCheckedChange) }
    )
}
