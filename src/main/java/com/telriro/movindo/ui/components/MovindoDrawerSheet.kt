/*
 * Scrollable drawer that shows a title, then seven destinations, a divider and four action items.
 * Every choice is handed to a callback from the caller, so this code neither navigates nor checks
 * for updates on its own. A destination is highlighted when its route equals currentRoute. Actions
 * are never highlighted. Each item runs its own callback first and onCloseDrawer second.
 */
package com.telriro.movindo.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.NewReleases
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material.icons.filled.VideoLibrary
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.NavigationDrawerItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.telriro.movindo.ui.navigation.Screen

/**
 * Drawer with the app's destinations followed by the update, server sync, about and support
 * actions. Every item closes the drawer after its action.
 */
@Composable
fun MovindoDrawerSheet(
    currentRoute: String?,
    onDestinationClick: (String) -> Unit,
    onCloseDrawer: () -> Unit,
    onOtaRefresh: () -> Unit,
    onManualOtaRefresh: () -> Unit,
    onViewUpdateFile: () -> Unit,
    onOpenSupport: () -> Unit
) {
    // Route, label and icon per destination. The first five routes match the bottom bar; Settings
    // and SupporterWall appear only here.
    val destinations = listOf(
        Triple(Screen.Ongoing.route, "Film Terbaru", Icons.Default.NewReleases),
        Triple(Screen.Explore.route, "Cari Film", Icons.Default.Search),
        Triple(Screen.Schedule.route, "Box Office", Icons.Default.CalendarMonth),
        Triple(Screen.Library.route, "Koleksi", Icons.Default.VideoLibrary),
        Triple(Screen.History.route, "Riwayat", Icons.Default.History),
        Triple(Screen.Settings.route, "Pengaturan", Icons.Default.Settings),
        Triple(Screen.SupporterWall.route, "Papan Pendukung", Icons.Default.EmojiEvents)
    )
    // Each label is paired with a callback by position: "Periksa Pembaruan" calls onOtaRefresh,
    // "Sinkronisasi Rute Server" calls onManualOtaRefresh, "Tentang Aplikasi" calls
    // onViewUpdateFile, and "Dukung Kami" calls onOpenSupport.
    val actions = listOf(
        Triple("Periksa Pembaruan", Icons.Default.SystemUpdate, onOtaRefresh),
        Triple("Sinkronisasi Rute Server", Icons.Default.Sync, onManualOtaRefresh),
        Triple("Tentang Aplikasi", Icons.Default.Info, onViewUpdateFile),
        Triple("Dukung Kami", Icons.Default.Favorite, onOpenSupport)
    )
    ModalDrawerSheet {
        // verticalScroll keeps the last items reachable on screens too short for all eleven
        // entries.
        Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
            Text(
                "Movindo",
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.primary,
                modifier = Modifier.padding(horizontal = 28.dp, vertical = 24.dp)
            )
            // Highlighting uses exact string equality; a null currentRoute highlights nothing.
            destinations.forEach { (route, label, icon) ->
                DrawerItem(label, icon, selected = currentRoute == route) {
                    // The destination callback runs while the drawer is still open, and the drawer
                    // closes afterwards.
                    onDestinationClick(route)
                    onCloseDrawer()
                }
            }
            HorizontalDivider(modifier = Modifier.padding(horizontal = 28.dp, vertical = 8.dp))
            actions.forEach { (label, icon, action) ->
                DrawerItem(label, icon, selected = false) {
                    // The action runs first and the drawer closes afterwards, so an action that
                    // opens a dialog does so before the drawer closes.
                    action()
                    onCloseDrawer()
                }
            }
        }
    }
}

/**
 * Shared item for both lists, so destinations and actions look identical apart from selection.
 */
@Composable
private fun DrawerItem(label: String, icon: ImageVector, selected: Boolean, onClick: () -> Unit) {
    // ItemPadding applies the standard drawer item inset; the icon has no content description, so
    // the label is what accessibility services announce.
    NavigationDrawerItem(
        label = { Text(label) },
        icon = { Icon(icon, contentDescription = null) },
        selected = selected,
        onClick = onClick,
        modifier = Modifier.padding(NavigationDrawerItemDefaults.ItemPadding)
    )
}
