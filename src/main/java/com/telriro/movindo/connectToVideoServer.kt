package com.telriro.movindo

import android.content.Context
import android.widget.Toast
import androidx.navigation.NavHostController
import com.telriro.movindo.core.data.local.entity.EpisodeProgressEntity
import com.telriro.movindo.core.provider.ProviderRegistry
import com.telriro.movindo.ui.navigation.Screen
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Resolves a history entry's page URL to a stream and opens the player with it. The lookup runs on
 * IO; navigation and the failure toast run on Main.
 */
internal suspend fun connectToVideoServer(
    navController: NavHostController,
    episode: EpisodeProgressEntity,
    context: Context
) {
    val result = withContext(Dispatchers.IO) {
        ProviderRegistry.resolveStreamForEpisodeUrl(episode.episodeUrl, episode.episodeTitle, movieTitle = episode.dramaTitle)
    }
    withContext(Dispatchers.Main) {
        if (result != null) {
            // Without a referer from the resolver, the episode page itself is sent as referer.
            navController.navigate(
                Screen.Player.createRoute(
                    result.url,
                    episode.episodeTitle,
                    episode.dramaId,
                    episode.dramaTitle,
                    episode.dramaPosterUrl,
                    episode.episodeUrl,
                    result.referer ?: episode.episodeUrl
                )
            )
        } else {
            Toast.makeText(context, "Gagal menghubungkan ke server video", Toast.LENGTH_SHORT).show()
        }
    }
}
