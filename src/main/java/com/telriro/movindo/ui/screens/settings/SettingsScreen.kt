/*
 * Builds the settings screen: a list of setting rows, one choice dialog per multi-option setting,
 * and one message dialog. Values come from SettingsViewModel flows collected as State and handed
 * to the row helpers, together with a boolean flag per dialog. A dialog is drawn while its flag is
 * true, and it writes the chosen value back through the matching view model setter. The message
 * dialog appears whenever the view model holds a sync or update result and goes away once that
 * result is cleared.
 */
package com.telriro.movindo.ui.screens.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.telriro.movindo.ui.screens.BackTopBar

@Composable
fun SettingsScreen(
    onBack: () -> Unit,
    onNavigateToSupporters: () -> Unit,
    modifier: Modifier = Modifier,
    viewModel: SettingsViewModel = viewModel()
) {
    // The context is read here once and passed to TestNotificationItem and OfficialPortalItem.
    val context = LocalContext.current
    // The item rows take State objects and read them themselves.
    val appThemeState = viewModel.appTheme.collectAsState()
    val defaultProviderState = viewModel.defaultProvider.collectAsState()
    val dohProviderState = viewModel.dohProvider.collectAsState()
    val defaultResizeModeState = viewModel.defaultResizeMode.collectAsState()
    val defaultPlaybackSpeedState = viewModel.defaultPlaybackSpeed.collectAsState()
    val seekIntervalState = viewModel.seekIntervalSeconds.collectAsState()
    val gestureControlsState = viewModel.isGestureControlsEnabled.collectAsState()
    val keepScreenAwakeState = viewModel.isKeepScreenAwake.collectAsState()
    val isCheckingOtaState = viewModel.isCheckingOta.collectAsState()
    val isCheckingUpdateState = viewModel.isCheckingUpdate.collectAsState()
    // Read as a plain value, since only the message dialog below uses it.
    val message by viewModel.message.collectAsState()

    // Each flag survives recomposition through remember. The flags are handed to the rows, and the
    // dialogs below set them back to false on dismiss.
    val showThemeDialog = remember { mutableStateOf(false) }
    val showProviderDialog = remember { mutableStateOf(false) }
    val showDohDialog = remember { mutableStateOf(false) }
    val showResizeDialog = remember { mutableStateOf(false) }
    val showSpeedDialog = remember { mutableStateOf(false) }
    val showSeekDialog = remember { mutableStateOf(false) }

    // The modifier applies only to the Scaffold. The list gets the Scaffold padding so that its
    // rows start below the back bar.
    Scaffold(
        modifier = modifier,
        topBar = { BackTopBar("Pengaturan", onBack) }
    ) { padding ->
        LazyColumn(Modifier.fillMaxSize().padding(padding)) {
            item { ThemeItem(appThemeState, showThemeDialog) }
            item { ServerProviderItem(defaultProviderState, showProviderDialog) }
            item { DohProviderItem(dohProviderState, showDohDialog) }
            item { ResizeModeItem(defaultResizeModeState, showResizeDialog) }
            // The class rows are built anew each time the item composes, and they are drawn by
            // calling Content with the row as receiver.
            item { with(PlaybackSpeedItem(defaultPlaybackSpeedState, showSpeedDialog)) { Content() } }
            item { with(SeekIntervalItem(seekIntervalState, showSeekDialog)) { Content() } }
            item { with(GestureControlItem(viewModel, gestureControlsState)) { Content() } }
            item { with(KeepAwakeItem(viewModel, keepScreenAwakeState)) { Content() } }
            item { OtaSyncItem(isCheckingOtaState, viewModel) }
            item { with(UpdateCheckItem(isCheckingUpdateState, viewModel)) { Content() } }
            item { TestNotificationItem(viewModel, context) }
            item { with(SupporterWallItem(onNavigateToSupporters)) { Content() } }
            item { with(OfficialPortalItem(context)) { Content() } }
        }
    }

    // Labels match the subtitles the item rows show for the same values.
    if (showThemeDialog.value) {
        // Each option pairs the stored value with its label, and the stored theme string decides
        // which radio starts selected.
        ChoiceDialog(
            title = "Tema Aplikasi",
            options = listOf(
                "system" to "Mengikuti Pengaturan Sistem",
                "light" to "Tema Terang (Light)",
                "dark" to "Tema Gelap (Dark)",
                "amoled" to "AMOLED Hitam Murni (Hemat Baterai)"
            ),
            selected = appThemeState.value,
            onSelect = viewModel::setAppTheme,
            onDismiss = { showThemeDialog.value = false }
        )
    }
    if (showProviderDialog.value) {
        // Choosing a server stores its key, so a stored value outside these three keys leaves no
        // radio selected.
        ChoiceDialog(
            title = "Server Pencarian Utama",
            options = listOf(
                "idlix" to "Server Alpha",
                "lk21" to "Server Beta",
                "all" to "Semua Server (Pencarian Serentak)"
            ),
            selected = defaultProviderState.value,
            onSelect = viewModel::setDefaultProvider,
            onDismiss = { showProviderDialog.value = false }
        )
    }
    if (showDohDialog.value) {
        ChoiceDialog(
            title = "DNS-over-HTTPS (Anti-Blokir)",
            options = listOf(
                "system" to "DNS Sistem (Tanpa DoH)",
                "cloudflare" to "Cloudflare (1.1.1.1) - Cepat & Aman",
                "google" to "Google (8.8.8.8)"
            ),
            selected = dohProviderState.value,
            onSelect = viewModel::setDohProvider,
            onDismiss = { showDohDialog.value = false }
        )
    }
    if (showResizeDialog.value) {
        // Resize modes are stored as the integers 0 to 2; the labels only change what the dialog
        // shows.
        ChoiceDialog(
            title = "Rasio Aspek Bawaan",
            options = listOf(0 to "Fit (Proporsional)", 1 to "Zoom (Penuh Layar)", 2 to "Stretch (Rentangkan)"),
            selected = defaultResizeModeState.value,
            onSelect = viewModel::setDefaultResizeMode,
            onDismiss = { showResizeDialog.value = false }
        )
    }
    if (showSpeedDialog.value) {
        // Labels come from the float's string form, so 1.0f reads "1.0x" and 0.75f reads "0.75x".
        // The stored speed must equal one of these floats exactly for its radio to be checked.
        ChoiceDialog(
            title = "Kecepatan Putar Bawaan",
            options = listOf(0.5f, 0.75f, 1.0f, 1.25f, 1.5f, 2.0f).map { it to "${it}x" },
            selected = defaultPlaybackSpeedState.value,
            onSelect = viewModel::setDefaultPlaybackSpeed,
            onDismiss = { showSpeedDialog.value = false }
        )
    }
    if (showSeekDialog.value) {
        // Seek values are whole seconds; for example, 15 is labelled "15 Detik" and stored as 15.
        ChoiceDialog(
            title = "Durasi Lompat (Double Tap Seek)",
            options = listOf(5, 10, 15, 30).map { it to "$it Detik" },
            selected = seekIntervalState.value,
            onSelect = viewModel::setSeekInterval,
            onDismiss = { showSeekDialog.value = false }
        )
    }
    // Both the dismiss request and OK call clearMessage, which nulls the message and so removes
    // this dialog on the next recomposition.
    message?.let { text ->
        AlertDialog(
            onDismissRequest = viewModel::clearMessage,
            text = { Text(text) },
            confirmButton = { TextButton(onClick = viewModel::clearMessage) { Text("OK") } }
        )
    }
}

/**
 * Picker with one radio row per option; picking one stores it and closes the dialog.
 */
@Composable
private fun <T> ChoiceDialog(
    title: String,
    options: List<Pair<T, String>>,
    selected: T,
    onSelect: (T) -> Unit,
    onDismiss: () -> Unit
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column {
                // Each pair is split into value and label. The row and its radio share pick, so
                // either tap stores the value first and then closes the dialog through onDismiss.
                options.forEach { (value, label) ->
                    val pick = {
                        onSelect(value)
                        onDismiss()
                    }
                    Row(
                        modifier = Modifier.fillMaxWidth().clickable(onClick = pick).padding(vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Selection is decided by ==, so it depends on T's equality. The cancel
                        // button below only dismisses and stores nothing.
                        RadioButton(selected = value == selected, onClick = pick)
                        Text(label)
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("Batal") } }
    )
}
