/*
 * Renders the library destination, opening on the bookmarks tab, and turns its callbacks into
 * navigation. Drama, episode and supporter clicks push routes on navController. Search goes
 * through the navigateToTab callback instead. History clicks go to a handler the caller supplies,
 * and support clicks set a flag the caller owns.
 */
package com.telriro.movindo

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.telriro.movindo.core.data.local.entity.EpisodeProgressEntity
import com.telriro.movindo.ui.navigation.Screen
import com.telriro.movindo.ui.screens.library.LibraryScreen
import com.telriro.movindo.ui.screens.library.LibraryTab

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Every collaborator is injected, so the same drawer, scope and dialog flag can be shared with
 * other routes.
 */
class LibraryRoute(
    private val navController: NavHostController,
    private val onHistoryItemClick: (EpisodeProgressEntity) -> Unit,
    private val scope: CoroutineScope,
    private val drawerState: DrawerState,
    private val navigateToTab: (String) -> Unit,
    private val showSupportDialog: MutableState<Boolean>
) {
    /**
     * An episode click passes its URL both as the video URL and as the episodeUrl of the player
     * route. A drama click forwards the provider unchanged to the details route.
     */
    val content: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        LibraryScreen(
            initialTab = LibraryTab.BOOKMARKS,
            onDramaClick = { dramaId, provider, detailUrl ->
                navController.navigate(Screen.Details.createRoute(detailUrl, dramaId, provider = provider))
            },
            onEpisodeClick = { episodeUrl, title ->
                navController.navigate(Screen.Player.createRoute(episodeUrl, title, episodeUrl = episodeUrl))
            },
            onHistoryClick = onHistoryItemClick,
            onSupportClick = {
                showSupportDialog.value = true
            },
            onSupporterClick = { navController.navigate(Screen.SupporterWall.route) },
            onMenuClick = {
                scope.launch {
                    // DrawerState.open suspends until the animation ends, so it must run in a
                    // coroutine; the injected scope supplies one from a plain click handler.
                    drawerState.open()
                }
            },
            onSearchClick = { navigateToTab(Screen.Explore.route) }
        )
    }
}
