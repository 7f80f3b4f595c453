package com.telriro.movindo

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.telriro.movindo.core.data.local.entity.EpisodeProgressEntity
import com.telriro.movindo.ui.navigation.Screen
import com.telriro.movindo.ui.screens.library.LibraryScreen
import com.telriro.movindo.ui.screens.library.LibraryTab
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Content of the library route, opened on the history tab. */
internal class LibraryRouteContent(
    private val navController: NavHostController,
    private val onHistoryItemClick: (EpisodeProgressEntity) -> Unit,
    private val scope: CoroutineScope,
    private val drawerState: DrawerState,
    private val navigateToTab: (String) -> Unit
) : (AnimatedContentScope, NavBackStackEntry, Composer, Int) -> Unit {
    override operator fun invoke(
        contentScope: AnimatedContentScope,
        it: NavBackStackEntry,
        composer: Composer,
        changed: Int
    ) {
        if (isTraceInProgress()) {
            traceEventStart(
                1909978615,
                changed,
                -1,
                "com.telriro.movindo.MainActivity.onCreate.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (MainActivity.kt:515)"
            )
        }
        composer.startReplaceGroup(1407609711)
        val controllerChanged = composer.changedInstance(navController)
        var dramaClickValue = composer.rememberedValue()
        if (controllerChanged || dramaClickValue == Composer.Empty) {
            // This handler takes the drama id, provider and detail URL supplied by the screen and
            // sends no title or poster into the details route.
            dramaClickValue =
                { dramaId: String, provider: String, detailUrl: String ->
                    navController.navigate(
                        Screen.Details.createRoute(
                            detailUrl = detailUrl,
                            dramaId = dramaId,
                            provider = provider
                        )
                    )
                    Unit
                }
            composer.updateRememberedValue(dramaClickValue)
        }
        val onDramaClick = dramaClickValue as (String, String, String) -> Unit
        composer.endReplaceGroup()
        composer.startReplaceGroup(1407627438)
        val playerControllerChanged = composer.changedInstance(navController)
        var episodeClickValue = composer.rememberedValue()
        if (playerControllerChanged || episodeClickValue == Composer.Empty) {
            // The episode URL fills both streamUrl and episodeUrl of the player route. For
            // example, ("ep1-url", "Episode 1") opens the player streaming "ep1-url" titled
            // "Episode 1".
            episodeClickValue =
                { episodeUrl: String, episodeTitle: String ->
                    navController.navigate(
                        Screen.Player.createRoute(
                            streamUrl = episodeUrl,
                            title = episodeTitle,
                            episodeUrl = episodeUrl
                        )
                    )
                    Unit
                }
            composer.updateRememberedValue(episodeClickValue)
        }
        val onEpisodeClick = episodeClickValue as (String, String) -> Unit
        composer.endReplaceGroup()
        composer.startReplaceGroup(1407646946)
        // Both change checks run because or does not short-circuit, which keeps the slot reads in
        // step with the previous composition.
        val drawerChanged = composer.changedInstance(scope) or composer.changed(drawerState)
        var menuClickValue = composer.rememberedValue()
        if (drawerChanged || menuClickValue == Composer.Empty) {
            menuClickValue = { scope.launch { drawerState.open() }; Unit }
            composer.updateRememberedValue(menuClickValue)
        }
        composer.endReplaceGroup()
        composer.startReplaceGroup(1407649954)
        // changed compares navigateToTab by equality, so a different function object passed on
        // recomposition causes the search handler to be rebuilt.
        val tabNavigationChanged = composer.changed(navigateToTab)
        var exploreClickValue = composer.rememberedValue()
        if (tabNavigationChanged || exploreClickValue == Composer.Empty) {
            // The search button leads to the explore destination by passing its route string to
            // navigateToTab.
            exploreClickValue = { navigateToTab(Screen.Explore.route); Unit }
            composer.updateRememberedValue(exploreClickValue)
        }
        composer.endReplaceGroup()
        // The screen always opens on the history tab, and the unused optional callbacks keep their
        // defaults.
        composeWith(composer) { LibraryScreen(
            LibraryTab.HISTORY,
            onDramaClick,
            onEpisodeClick,
            onHistoryItemClick,
            onMenuClick = menuClickValue as () -> Unit,
            onSearchClick = exploreClickValue as () -> Unit,
        ) }
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
