package com.telriro.movindo

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController

import com.telriro.movindo.ui.components.MovindoBottomBar
import com.telriro.movindo.ui.navigation.Screen

/**
 * Bottom bar shown only when no player is active, the activity is not in
 * picture-in-picture mode, and the current screen is neither settings nor the supporter wall.
 */
class BottomBarContent(
    private val isPlayerActive: Boolean,
    private val activity: MainActivity,
    private val currentRoute: String?,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke() {
        // The bar is hidden if any one of these holds. The picture-in-picture check is read when
        // this composes.
        val shouldShowBottomBar = !isPlayerActive && !activity.isInPipMode &&
            currentRoute != Screen.Settings.route &&
            currentRoute != Screen.SupporterWall.route

        // When hidden, nothing is emitted, so the bar takes no layout space.
        if (shouldShowBottomBar) {
            MovindoBottomBar(navController = navController)
        }
    }
}
