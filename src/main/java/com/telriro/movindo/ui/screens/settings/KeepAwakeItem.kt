package com.telriro.movindo.ui.screens.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ScreenLockPortrait
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

/**
 * "Layar Tetap Menyala (Keep Awake)" switch item.
 *
 * Receives [isKeepScreenAwake] and [viewModel] so it can read the current state
 * and delegate the toggle change reactively.
 */
internal class KeepAwakeItem(
    private val viewModel: SettingsViewModel,
    private val isKeepScreenAwake: State<Boolean>,
) {
    @Composable
    fun LazyItemScope.Content() {
        // isChecked comes from isKeepScreenAwake rather than from the tap, so the switch shows the
        // new position only after the view model updates that state.
        SettingsSwitchItem(
            icon = Icons.Default.ScreenLockPortrait,
            title = "Layar Tetap Menyala (Keep Awake)",
            subtitle = "Layar tidak redup atau mati sendiri saat menonton video",
            isChecked = isKeepScreenAwake.value,
            onCheckedChange = remember(viewModel) { { enabled: Boolean -> viewModel.setKeepScreenAwake(enabled) } },
        )
    }
}
