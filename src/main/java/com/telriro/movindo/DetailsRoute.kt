/*
 * Renders the drama details destination. It reads encoded string arguments from the back stack
 * entry, decodes each with Screen.decodeParam, and passes them to DetailsScreen. The screen's
 * callbacks pop the back stack, push a player route built from the episode values, or set the
 * support-dialog flag that the caller shares.
 */
package com.telriro.movindo

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.telriro.movindo.ui.navigation.Screen
import com.telriro.movindo.ui.screens.details.DetailsScreen

/**
 * The caller owns showSupportDialog; setting it to true is the only thing the support button does
 * here.
 */
class DetailsRoute(
    private val navController: NavHostController,
    private val showSupportDialog: MutableState<Boolean>
) {
    /**
     * Missing arguments become empty strings, except provider, which falls back to "idlix" before
     * it is decoded. A blank title is shown as "Detail Drama", but the player route still gets the
     * raw title. When dramaId is blank, the player gets dramaUrl.hashCode() as text instead, so
     * the same URL always yields the same id.
     */
    val content: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { backStackEntry ->
        val dramaUrlB64 = backStackEntry.arguments?.getString("dramaUrlB64") ?: ""
        val dramaIdB64 = backStackEntry.arguments?.getString("dramaId") ?: ""
        val titleB64 = backStackEntry.arguments?.getString("title") ?: ""
        val posterB64 = backStackEntry.arguments?.getString("poster") ?: ""
        val providerB64 = backStackEntry.arguments?.getString("provider") ?: "idlix"
        val dramaUrl = Screen.decodeParam(dramaUrlB64)
        val dramaId = Screen.decodeParam(dramaIdB64)
        val title = Screen.decodeParam(titleB64)
        val poster = Screen.decodeParam(posterB64)
        val provider = Screen.decodeParam(providerB64)
        val safeTitle = title.ifBlank { "Detail Drama" }

        DetailsScreen(
            dramaUrl = dramaUrl,
            movieId = dramaId,
            title = safeTitle,
            posterUrl = poster,
            providerName = provider,
            onBackClick = { navController.popBackStack() },
            onPlayEpisode = { videoUrl, epTitle, epUrl, ref ->
                navController.navigate(
                    Screen.Player.createRoute(
                        videoUrl,
                        epTitle,
                        dramaId.ifBlank { dramaUrl.hashCode().toString() },
                        title,
                        poster,
                        epUrl,
                        ref
                    )
                )
            },
            onSupportClick = {
                showSupportDialog.value = true
            }
        )
    }
}
