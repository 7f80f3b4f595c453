/*
 * Renders the update-check settings row: the subtitle shows UpdateChecker's current version tag,
 * and the trailing slot shows a 24dp spinner while isCheckingUpdate is true. Tapping the row asks
 * the view model to check for updates. The spinner and the click guard both read the same State,
 * so whatever sets that state controls both.
 */
package com.telriro.movindo.ui.screens.settings

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.telriro.movindo.core.util.UpdateChecker

/**
 * "Periksa Pembaruan Aplikasi" item — shows current release tag, spinner while checking.
 *
 * Receives [isCheckingUpdate] and [viewModel] so it can update its own loading indicator
 * and trigger the check reactively.
 */
internal class UpdateCheckItem(
    private val isCheckingUpdate: State<Boolean>,
    private val viewModel: SettingsViewModel,
) {
    @Composable
    fun LazyItemScope.Content() {
        SettingsItem(
            icon = Icons.Default.SystemUpdate,
            title = "Periksa Pembaruan Aplikasi",
            subtitle = "Versi rilis saat ini: ${UpdateChecker.CURRENT_VERSION_TAG}",
            trailingContent = {
                if (isCheckingUpdate.value) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(24.dp),
                        strokeWidth = 2.dp,
                    )
                }
            },
            onClick =
                remember(isCheckingUpdate, viewModel) {
                    {
                        // The state is read when the row is tapped, not when the lambda is
                        // remembered, so the cached lambda always sees the latest value. Taps made
                        // while a check is running are ignored and do not start a second check.
                        if (!isCheckingUpdate.value) {
                            viewModel.checkForAppUpdates()
                        }
                    }
                },
        )
    }
}
