package com.telriro.movindo

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.telriro.movindo.ui.navigation.Screen
import com.telriro.movindo.ui.screens.player.PlayerScreen

/** Content of the player route: decodes the route arguments and shows the player. */
internal class PlayerRouteContent(
    private val mainActivity: MainActivity,
    private val navController: NavHostController
) : (AnimatedContentScope, NavBackStackEntry, Composer, Int) -> Unit {
    override operator fun invoke(
        contentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
        composer: Composer,
        changed: Int
    ) {
        if (isTraceInProgress()) {
            traceEventStart(
                2085891836,
                changed,
                -1,
                "com.telriro.movindo.MainActivity.onCreate.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (MainActivity.kt:626)"
            )
        }
        // The arguments bundle may be null and any key may be missing. Each such value falls back
        // to an empty string before decoding, so decodeParam always receives a non-null string.
        val arguments = backStackEntry.arguments
        val encodedStreamUrl = arguments?.getString("streamUrlB64") ?: ""
        val encodedTitle = arguments?.getString("titleB64") ?: ""
        val dramaId = arguments?.getString("dramaId") ?: ""
        val dramaTitle = arguments?.getString("dramaTitle") ?: ""
        val posterUrl = arguments?.getString("poster") ?: ""
        val episodeUrl = arguments?.getString("epUrl") ?: ""
        val detailRoute = arguments?.getString("referer") ?: ""
        val streamUrl = Screen.decodeParam(encodedStreamUrl)
        val title = Screen.decodeParam(encodedTitle)
        val decodedDramaId = Screen.decodeParam(dramaId)
        val decodedDramaTitle = Screen.decodeParam(dramaTitle)
        val decodedPosterUrl = Screen.decodeParam(posterUrl)
        val decodedEpisodeUrl = Screen.decodeParam(episodeUrl)
        val decodedDetailRoute = Screen.decodeParam(detailRoute)
        // The flag is read during this composition, and PlayerScreen receives the value seen at
        // that moment.
        val inPip = mainActivity.isInPipMode
        composer.startReplaceGroup(1407892874)
        val activityChanged = composer.changedInstance(mainActivity)
        var enterPipValue = composer.rememberedValue()
        if (activityChanged || enterPipValue == Composer.Empty) {
            // isPipPlayingState is read when the handler runs rather than when it is built, so the
            // remembered lambda always uses the current playing state.
            enterPipValue = { mainActivity.enterPipMode(mainActivity.isPipPlayingState); Unit }
            composer.updateRememberedValue(enterPipValue)
        }
        val onEnterPip = enterPipValue as () -> Unit
        composer.endReplaceGroup()
        composer.startReplaceGroup(1407896027)
        val controllerChanged = composer.changedInstance(navController)
        var backValue = composer.rememberedValue()
        if (controllerChanged || backValue == Composer.Empty) {
            // The boolean returned by popBackStack is discarded so that the lambda fits the () ->
            // Unit type expected by the screen.
            backValue = { navController.popBackStack(); Unit }
            composer.updateRememberedValue(backValue)
        }
        composer.endReplaceGroup()
        // The same back lambda is passed for both onClose and onBackClick, so closing the player
        // and pressing back both pop the back stack once.
        composeWith(composer) { PlayerScreen(
            streamUrl = streamUrl,
            title = title,
            dramaId = decodedDramaId,
            dramaTitle = decodedDramaTitle,
            posterUrl = decodedPosterUrl,
            episodeUrl = decodedEpisodeUrl,
            referer = decodedDetailRoute,
            isInPipMode = inPip,
            onClose = backValue as () -> Unit,
            onBackClick = backValue as () -> Unit,
        ) }
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
