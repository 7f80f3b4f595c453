/*
 * Renders the app theme row. It maps the stored theme key to a subtitle and sets the theme dialog
 * flag when tapped.
 */
package com.telriro.movindo.ui.screens.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BrightnessMedium
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

@Composable
internal fun LazyItemScope.ThemeItem(
    appThemeState: State<String>,
    showThemeDialogState: MutableState<Boolean>
) {
    val themeMode = appThemeState.value
    // Unknown keys fall back to a shorter follow-system label, so "system" and an unrecognised
    // value such as "sepia" read almost the same.
    val themeSubtitle =
        when (themeMode) {
            "dark" -> "Tema Gelap (Dark)"
            "light" -> "Tema Terang (Light)"
            "amoled" -> "AMOLED Hitam Murni (Hemat Baterai)"
            "system" -> "Mengikuti Pengaturan Sistem"
            else -> "Mengikuti Sistem"
        }
    SettingsItem(
        icon = Icons.Default.BrightnessMedium,
        title = "Tema Aplikasi",
        subtitle = themeSubtitle,
        onClick = {
            showThemeDialogState.value = true
        }
    )
}
