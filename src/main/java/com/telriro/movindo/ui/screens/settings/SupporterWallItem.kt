package com.telriro.movindo.ui.screens.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.runtime.Composable

/**
 * Supporter wall item ("Papan Pendukung").
 *
 * Stateless — delegates navigation via [onNavigateToSupporterWall].
 */
internal class SupporterWallItem(
    private val onNavigateToSupporterWall: () -> Unit,
) {
    /**
     * Renders the "Papan Pendukung" item that navigates to the supporter wall screen.
     */
    @Composable
    fun LazyItemScope.Content() {
        // The callback is passed straight through without remember, because it is a constructor
        // property and the same reference reaches SettingsItem on every recomposition.
        SettingsItem(
            icon = Icons.Default.EmojiEvents,
            title = "Papan Pendukung (Supporter Wall)",
            subtitle = "Lihat daftar donatur dan target bulanan",
            onClick = onNavigateToSupporterWall,
        )
    }
}
