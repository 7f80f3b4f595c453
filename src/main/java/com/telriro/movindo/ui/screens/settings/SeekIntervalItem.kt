package com.telriro.movindo.ui.screens.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Timer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

/**
 * "Durasi Lompat (Double Tap Seek)" item — opens the seek interval picker dialog on click.
 *
 * Receives [seekIntervalSeconds] and [showSeekDialog] so it can render the current value
 * and trigger the dialog reactively.
 */
internal class SeekIntervalItem(
    private val seekIntervalSeconds: State<Int>,
    private val showSeekDialog: MutableState<Boolean>,
) {
    @Composable
    fun LazyItemScope.Content() {
        // The value is shown as whole seconds, so 10 becomes "10 Detik". The keyless remember
        // keeps the showSeekDialog captured on first composition.
        SettingsItem(
            icon = Icons.Default.Timer,
            title = "Durasi Lompat (Double Tap Seek)",
            subtitle = "${seekIntervalSeconds.value} Detik",
            onClick = remember { { showSeekDialog.value = true } },
        )
    }
}
