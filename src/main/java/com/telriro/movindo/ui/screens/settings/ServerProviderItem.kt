/*
 * Renders the main search-server row. It turns the stored provider key into a display name, and a
 * tap sets the flag for the provider dialog.
 */
package com.telriro.movindo.ui.screens.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Public
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

@Composable
internal fun LazyItemScope.ServerProviderItem(
    defaultProviderState: State<String>,
    showProviderDialogState: MutableState<Boolean>
) {
    val defaultProvider = defaultProviderState.value
    // Keys are shown under neutral server names. An unrecognised key displays as Server Alpha, the
    // same label as idlix.
    val providerName =
        when (defaultProvider) {
            "idlix" -> "Server Alpha"
            "lk21" -> "Server Beta"
            "rebahin" -> "Server Gamma"
            "all" -> "Semua Server (Pencarian Serentak)"
            else -> "Server Alpha"
        }
    SettingsItem(
        icon = Icons.Default.Public,
        title = "Server Pencarian Utama",
        subtitle = providerName,
        onClick = {
            showProviderDialogState.value = true
        }
    )
}
