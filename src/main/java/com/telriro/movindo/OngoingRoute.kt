/*
 * Renders the ongoing-dramas destination. A tapped Movie becomes a details route carrying its URL,
 * title, poster and a provider name. Menu clicks open the shared navigation drawer, and search
 * switches to the schedule tab through the navigateToTab callback.
 */
package com.telriro.movindo

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.telriro.movindo.core.model.Movie
import com.telriro.movindo.ui.navigation.Screen
import com.telriro.movindo.ui.screens.ongoing.OngoingScreen

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * navigateToTab is used for search instead of navController, leaving tab switching to the caller.
 */
class OngoingRoute(
    private val navController: NavHostController,
    private val scope: CoroutineScope,
    private val drawerState: DrawerState,
    private val navigateToTab: (String) -> Unit
) {
    /**
     * A null posterUrl is sent as an empty string. The provider is lowercased, and a non-blank
     * value is kept as is.
     */
    val content: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        OngoingScreen(
            onDramaClick = { drama: Movie ->
                navController.navigate(
                    Screen.Details.createRoute(
                        drama.url,
                        title = drama.title,
                        poster = drama.posterUrl ?: "",
                        // Without a provider, guess it from the URL
                        provider = drama.provider.lowercase().ifBlank {
                            // For example, a blank provider with a URL containing "lk21" gives
                            // "lk21"; any other URL gives "idlix".
                            if (drama.url.contains("lk21")) {
                                "lk21"
                            } else {
                                "idlix"
                            }
                        }
                    )
                )
            },
            onMenuClick = {
                scope.launch {
                    // Opening the drawer suspends, so it is launched in the injected scope rather
                    // than called from the click handler.
                    drawerState.open()
                }
            },
            onSearchClick = { navigateToTab(Screen.Schedule.route) }
        )
    }
}
