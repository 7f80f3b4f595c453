/*
 * Builds the app's main screen: a Scaffold with a bottom bar and a NavHost that maps each route to
 * its screen, starting on the ongoing list. The caller's navigation controller, coroutine scope,
 * drawer state and support-dialog flag are handed down to the route holders, so every screen
 * shares one back stack and one drawer. The details and player routes declare typed string
 * arguments, most with empty-string defaults. Scaffold insets are applied only when no player is
 * active and the activity is not in picture-in-picture.
 */
package com.telriro.movindo

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DrawerState
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.currentComposer
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.navArgument

import com.telriro.movindo.core.data.local.entity.EpisodeProgressEntity
import com.telriro.movindo.ui.navigation.Screen
import com.telriro.movindo.ui.screens.schedule.ScheduleScreen
import com.telriro.movindo.ui.screens.supporter.SupporterWallScreen

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The same showSupportDialog state object goes to both the Library and Details routes, so both
 * read and write one flag rather than separate copies.
 */
@Composable
internal fun MainScaffoldContent(
    isPlayerActive: Boolean,
    activity: MainActivity,
    currentRoute: String?,
    navController: NavHostController,
    onHistoryItemClick: (EpisodeProgressEntity) -> Unit,
    scope: CoroutineScope,
    drawerState: DrawerState,
    navigateToTab: (String) -> Unit,
    showSupportDialog: MutableState<Boolean>
) {
    // BottomBarContent gets the player flag and current route, and the value it returns is invoked
    // at once inside the bottomBar slot.
    Scaffold(
        modifier = Modifier.fillMaxSize(),
        bottomBar = {
            BottomBarContent(
                isPlayerActive = isPlayerActive,
                activity = activity,
                currentRoute = currentRoute,
                navController = navController
            )()
        }
    ) { innerPadding ->
        NavHost(
            navController = navController,
            startDestination = Screen.Ongoing.route,
            // The player and picture-in-picture mode ignore the scaffold insets
            modifier = if (isPlayerActive || activity.isInPipMode) Modifier.fillMaxSize() else Modifier.padding(innerPadding)
        ) {
            // Route holders receive the NavHost's animated content scope (this) and the matching
            // back stack entry (it) through content.
            composable(Screen.Library.route) {
                LibraryRoute(
                    navController = navController,
                    onHistoryItemClick = onHistoryItemClick,
                    scope = scope,
                    drawerState = drawerState,
                    navigateToTab = navigateToTab,
                    showSupportDialog = showSupportDialog
                ).content(this, it)
            }

            // Unlike Library, the ongoing list gets no history-click callback and no
            // support-dialog flag.
            composable(Screen.Ongoing.route) {
                OngoingRoute(
                    navController = navController,
                    scope = scope,
                    drawerState = drawerState,
                    navigateToTab = navigateToTab
                ).content(this, it)
            }

            composable(Screen.Explore.route) {
                ExploreRouteContent(
                    navController = navController,
                    scope = scope,
                    drawerState = drawerState
                )(this, it, currentComposer, 0)
            }

            // History is served by LibraryRouteContent and, unlike Library, gets no support-dialog
            // flag.
            composable(Screen.History.route) {
                LibraryRouteContent(
                    navController = navController,
                    onHistoryItemClick = onHistoryItemClick,
                    scope = scope,
                    drawerState = drawerState,
                    navigateToTab = navigateToTab
                )(this, it, currentComposer, 0)
            }

            composable(Screen.Settings.route) {
                SettingsRouteContent(navController = navController)(this, it, currentComposer, 0)
            }

            // The return value of popBackStack is ignored, so Back does nothing visible when this
            // is the only entry on the stack.
            composable(Screen.SupporterWall.route) {
                SupporterWallScreen(
                    onBack = { navController.popBackStack() }
                )
            }

            // DrawerState.open() is a suspend function, so it runs inside scope.launch instead of
            // being called directly from the click.
            composable(Screen.Schedule.route) {
                ScheduleScreen(
                    onOpenDrawer = {
                        scope.launch { drawerState.open() }
                    },
                    onDramaClick = { url, title, provider ->
                        navController.navigate(
                            Screen.Details.createRoute(url, provider = provider, title = title)
                        )
                    }
                )
            }

            // Only dramaUrlB64 has no default, so a route without it cannot match; if the route
            // leaves out dramaId, title or poster they read as "", and a missing provider reads as
            // "idlix".
            composable(
                route = Screen.Details.route,
                arguments = listOf(
                    navArgument("dramaUrlB64") { type = NavType.StringType },
                    navArgument("dramaId") { type = NavType.StringType; defaultValue = "" },
                    navArgument("title") { type = NavType.StringType; defaultValue = "" },
                    navArgument("poster") { type = NavType.StringType; defaultValue = "" },
                    navArgument("provider") { type = NavType.StringType; defaultValue = "idlix" }
                )
            ) {
                DetailsRoute(
                    navController = navController,
                    showSupportDialog = showSupportDialog
                ).content(this, it)
            }

            // Both streamUrlB64 and titleB64 are required here; the remaining five arguments fall
            // back to "" when the route leaves them out.
            composable(
                route = Screen.Player.route,
                arguments = listOf(
                    navArgument("streamUrlB64") { type = NavType.StringType },
                    navArgument("titleB64") { type = NavType.StringType },
                    navArgument("dramaId") { type = NavType.StringType; defaultValue = "" },
                    navArgument("dramaTitle") { type = NavType.StringType; defaultValue = "" },
                    navArgument("poster") { type = NavType.StringType; defaultValue = "" },
                    navArgument("epUrl") { type = NavType.StringType; defaultValue = "" },
                    navArgument("referer") { type = NavType.StringType; defaultValue = "" }
                )
            ) {
                // The player content is the only route that receives the activity itself.
                PlayerRouteContent(mainActivity = activity, navController = navController)(this, it, currentComposer, 0)
            }
        }
    }
}
