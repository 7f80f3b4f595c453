/*
 * Renders the server-route sync row. Its trailing spinner follows the checking flag, and a tap
 * asks the view model to check the OTA rules.
 */
package com.telriro.movindo.ui.screens.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

@Composable
internal fun LazyItemScope.OtaSyncItem(
    isCheckingOtaState: State<Boolean>,
    viewModel: SettingsViewModel
) {
    SettingsItem(
        icon = Icons.Default.Refresh,
        title = "Sinkronisasi Rute Server",
        subtitle = "Perbarui mirror domain agar koneksi video server tetap lancar",
        trailingContent = {
            CheckingOtaIndicator(isCheckingOtaState)
        },
        onClick = {
            // Ignore taps while a sync is already running
            if (!isCheckingOtaState.value) {
                // The spinner and this guard read the same state, so a tap starts a check only
                // when no spinner is shown.
                viewModel.checkOtaRules()
            }
        }
    )
}
