package com.telriro.movindo

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.telriro.movindo.ui.navigation.Screen
import com.telriro.movindo.ui.screens.settings.SettingsScreen

/** Content of the settings route, with navigation back and to the supporters screen. */
internal class SettingsRouteContent(
    private val navController: NavHostController
) : (AnimatedContentScope, NavBackStackEntry, Composer, Int) -> Unit {
    override operator fun invoke(
        contentScope: AnimatedContentScope,
        it: NavBackStackEntry,
        composer: Composer,
        changed: Int
    ) {
        if (isTraceInProgress()) {
            traceEventStart(
                1086167800,
                changed,
                -1,
                "com.telriro.movindo.MainActivity.onCreate.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (MainActivity.kt:541)"
            )
        }
        // The two groups must keep this order and their keys, so that each rememberedValue call
        // reads back the handler it stored on the previous composition.
        composer.startReplaceGroup(1407658459)
        val controllerChanged = composer.changedInstance(navController)
        var backValue = composer.rememberedValue()
        // Composer.Empty means the slot has never been written, so the first composition always
        // creates the back lambda.
        if (controllerChanged || backValue == Composer.Empty) {
            backValue = { navController.popBackStack(); Unit }
            composer.updateRememberedValue(backValue)
        }
        val onBack = backValue as () -> Unit
        composer.endReplaceGroup()
        composer.startReplaceGroup(1407661804)
        val supportersControllerChanged = composer.changedInstance(navController)
        var supportersValue = composer.rememberedValue()
        if (supportersControllerChanged || supportersValue == Composer.Empty) {
            // launchSingleTop stops a repeated tap from stacking a second supporters screen when
            // one is already at the top of the back stack.
            supportersValue =
                { navController.navigate(Screen.SupporterWall.route) { launchSingleTop = true } }
            composer.updateRememberedValue(supportersValue)
        }
        val onNavigateToSupporters = supportersValue as () -> Unit
        composer.endReplaceGroup()
        // Both handlers are the remembered instances, so SettingsScreen receives the same objects
        // across recompositions while navController stays the same.
        composeWith(composer) { SettingsScreen(
            onBack = onBack,
            onNavigateToSupporters = onNavigateToSupporters,
        ) }
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
