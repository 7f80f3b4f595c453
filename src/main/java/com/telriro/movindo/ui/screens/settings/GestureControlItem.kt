package com.telriro.movindo.ui.screens.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Gesture
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

/**
 * "Kontrol Gestur Layar" switch item.
 *
 * Receives [isGestureControlsEnabled] and [viewModel] so it can read the current state
 * and delegate the toggle change reactively.
 */
internal class GestureControlItem(
    private val viewModel: SettingsViewModel,
    private val isGestureControlsEnabled: State<Boolean>,
) {
    @Composable
    fun LazyItemScope.Content() {
        // Reading the State here recomposes the switch when the stored preference changes. The
        // callback is keyed on viewModel, so it is rebuilt only when a different view model is
        // passed.
        SettingsSwitchItem(
            icon = Icons.Default.Gesture,
            title = "Kontrol Gestur Layar",
            subtitle = "Usap sisi kiri untuk kecerahan, kanan untuk volume",
            isChecked = isGestureControlsEnabled.value,
            onCheckedChange = remember(viewModel) { { enabled: Boolean -> viewModel.setGestureControls(enabled) } },
        )
    }
}
