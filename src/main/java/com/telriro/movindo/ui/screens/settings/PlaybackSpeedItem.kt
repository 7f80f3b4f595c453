package com.telriro.movindo.ui.screens.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Speed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

/**
 * "Kecepatan Putar Bawaan" item — opens the playback speed picker dialog when clicked.
 *
 * Receives [defaultPlaybackSpeed] and [showSpeedDialog] so it can display the current
 * preference and open the dialog reactively.
 */
internal class PlaybackSpeedItem(
    private val defaultPlaybackSpeed: State<Float>,
    private val showSpeedDialog: MutableState<Boolean>,
) {
    @Composable
    fun LazyItemScope.Content() {
        // The Float uses Kotlin's default formatting, so 1.0f shows "1.0x" and 1.25f shows
        // "1.25x". The keyless remember keeps the showSpeedDialog captured on first composition.
        SettingsItem(
            icon = Icons.Default.Speed,
            title = "Kecepatan Putar Bawaan",
            subtitle = "${defaultPlaybackSpeed.value}x",
            onClick = remember { { showSpeedDialog.value = true } },
        )
    }
}
