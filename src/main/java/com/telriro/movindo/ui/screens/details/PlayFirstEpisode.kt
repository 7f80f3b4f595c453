/*
 * Resolves an episode's stream and, when a non-blank URL returns, loads the shared playback queue
 * with the full episode list, then passes URL, title, page URL and referer to onPlayEpisode. On
 * failure it shows a toast and leaves the queue untouched.
 */
package com.telriro.movindo.ui.screens.details

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.telriro.movindo.core.model.Episode
import com.telriro.movindo.core.model.Movie
import com.telriro.movindo.core.player.PlaybackQueue

internal suspend fun playFirstEpisode(
    model: DetailsViewModel,
    episode: Episode,
    providerName: String,
    movie: Movie,
    state: DetailsUiState,
    onPlayEpisode: (String, String, String, String) -> Unit,
    context: Context,
    isResolving: MutableState<Boolean>
) {
    val result = model.resolveStream(episode, providerName, movie.title)
    isResolving.value = false
    if (result != null && result.url.isNotBlank()) {
        // currentIndex 0 marks the list's first entry as playing; a missing poster becomes an
        // empty cover URL.
        PlaybackQueue.setQueue(
            contentId = movie.computedId,
            movieTitle = movie.title,
            coverUrl = movie.posterUrl ?: "",
            providerName = providerName,
            episodes = (state as DetailsUiState.Success).episodes,
            currentIndex = 0
        )
        // Referer falls back to the episode page URL when the resolver returns none.
        onPlayEpisode(result.url, episode.title, episode.url, result.referer ?: episode.url)
    } else {
        Toast.makeText(context, "Gagal memuat server video, coba server lain di Pengaturan.", Toast.LENGTH_SHORT).show()
    }
}
