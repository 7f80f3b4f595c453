/*
 * Supplies the composable body for the explore destination as a function object that takes the
 * animation scope, back stack entry, composer and change flags. On each call it builds two click
 * handlers, stores them in the composer's remembered slots, and hands them to ExploreScreen. The
 * drama handler is rebuilt only when a different navController instance arrives, and the menu
 * handler only when the scope or drawerState changes. Otherwise the same lambda objects come back
 * from their slots. Trace events wrap the body only while tracing is active, so each start must be
 * matched by the end below.
 */
package com.telriro.movindo

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.telriro.movindo.core.model.Movie
import com.telriro.movindo.ui.navigation.Screen
import com.telriro.movindo.ui.screens.explore.ExploreScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Content of the explore route: opens details for a picked drama and opens the drawer on menu. */
internal class ExploreRouteContent(
    private val navController: NavHostController,
    private val scope: CoroutineScope,
    private val drawerState: DrawerState
) : (AnimatedContentScope, NavBackStackEntry, Composer, Int) -> Unit {
    override operator fun invoke(
        contentScope: AnimatedContentScope,
        it: NavBackStackEntry,
        composer: Composer,
        changed: Int
    ) {
        if (isTraceInProgress()) {
            traceEventStart(
                -1561177866,
                changed,
                -1,
                "com.telriro.movindo.MainActivity.onCreate.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (MainActivity.kt:500)"
            )
        }
        // Each start and end replace group pair wraps one remembered slot. The groups must keep
        // their order and keys so that each rememberedValue call reads back the lambda it stored
        // on the previous composition.
        composer.startReplaceGroup(1407578972)
        val controllerChanged = composer.changedInstance(navController)
        var dramaClickValue = composer.rememberedValue()
        // Composer.Empty marks a slot that has never been written, so the first composition always
        // builds the lambda; later compositions reuse it unless navController is a different
        // instance.
        if (controllerChanged || dramaClickValue == Composer.Empty) {
            // A null posterUrl is sent as an empty string, and the provider is lowercased, so a
            // provider of "ABC" is routed as "abc".
            dramaClickValue = { drama: Movie ->
                navController.navigate(
                    Screen.Details.createRoute(
                        detailUrl = drama.url,
                        title = drama.title,
                        poster = drama.posterUrl ?: "",
                        provider = drama.provider.lowercase()
                    )
                )
                Unit
            }
            composer.updateRememberedValue(dramaClickValue)
        }
        val onDramaClick = dramaClickValue as (Movie) -> Unit
        composer.endReplaceGroup()
        composer.startReplaceGroup(1407598562)
        // The non-short-circuit or evaluates both checks, so the composer records both the scope
        // and drawerState on every pass.
        val drawerChanged = composer.changedInstance(scope) or composer.changed(drawerState)
        var menuClickValue = composer.rememberedValue()
        if (drawerChanged || menuClickValue == Composer.Empty) {
            // drawerState.open() suspends, so it runs in a launched coroutine and the click handler
            // returns at once.
            menuClickValue = { scope.launch { drawerState.open() }; Unit }
            composer.updateRememberedValue(menuClickValue)
        }
        composer.endReplaceGroup()
        composeWith(composer) { ExploreScreen(
            onDramaClick,
            menuClickValue as () -> Unit,
        ) }
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
