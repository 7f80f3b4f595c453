/*
 * Bottom navigation with five fixed tabs, each a route, a label and an icon. A tab counts as
 * selected when its route equals the route of the current back stack entry. Navigation uses the
 * NavHostController passed in, so it has to be the controller of the graph that holds these
 * routes.
 */
package com.telriro.movindo.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.NewReleases
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.VideoLibrary
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import androidx.navigation.compose.currentBackStackEntryAsState
import com.telriro.movindo.ui.navigation.Screen

/**
 * Bottom navigation between the top-level tabs. Switching tabs pops back to the start destination
 * with its state saved, and a tab's state is restored on return.
 */
@Composable
fun MovindoBottomBar(navController: NavHostController) {
    // Read as State, so the bar recomposes after every navigation and the highlight follows.
    val backStackEntry by navController.currentBackStackEntryAsState()
    // Null when there is no entry yet; then no tab is highlighted.
    val currentRoute = backStackEntry?.destination?.route
    // List order is the order on screen; Screen.Schedule's tab is labelled "Box Office".
    val tabs = listOf(
        Triple(Screen.Ongoing.route, "Terbaru", Icons.Default.NewReleases),
        Triple(Screen.Explore.route, "Cari", Icons.Default.Search),
        Triple(Screen.Schedule.route, "Box Office", Icons.Default.CalendarMonth),
        Triple(Screen.Library.route, "Koleksi", Icons.Default.VideoLibrary),
        Triple(Screen.History.route, "Riwayat", Icons.Default.History)
    )
    NavigationBar {
        tabs.forEach { (route, label, icon) ->
            NavigationBarItem(
                selected = currentRoute == route,
                onClick = {
                    navController.navigate(route) {
                        // Popping to the start destination keeps only one tab above it: after
                        // going from Ongoing to Library to History, Back leaves History for the
                        // start destination, not Library.
                        popUpTo(navController.graph.findStartDestination().id) {
                            saveState = true
                        }
                        // Tapping the tab already shown does not push a second copy.
                        launchSingleTop = true
                        // Restores the state saved by popUpTo when the tab was left.
                        restoreState = true
                    }
                },
                icon = { Icon(icon, contentDescription = null) },
                label = { Text(label) }
            )
        }
    }
}
