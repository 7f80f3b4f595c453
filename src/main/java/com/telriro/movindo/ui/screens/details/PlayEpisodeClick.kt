/*
 * Turns an episode play tap into a no-argument callback. The shared isResolving flag blocks repeat
 * taps while a coroutine resolves a playable stream through the view model. On success the whole
 * episode list is loaded into PlaybackQueue before the stream goes to onPlayEpisode; on failure a
 * toast is shown.
 */
package com.telriro.movindo.ui.screens.details

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.telriro.movindo.core.model.Episode
import com.telriro.movindo.core.model.Movie
import com.telriro.movindo.core.player.PlaybackQueue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class PlayEpisodeClick(
    private val scope: CoroutineScope,
    private val isResolving: MutableState<Boolean>,
    private val viewModel: DetailsViewModel,
    private val episode: Episode,
    private val providerName: String,
    private val activeMovie: Movie,
    private val state: DetailsUiState,
    private val index: Int,
    private val onPlayEpisode: (String, String, String, String) -> Unit,
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        // Ignore taps while a stream is still being resolved
        if (!isResolving.value) {
            isResolving.value = true
            scope.launch {
                val resolved = viewModel.resolveStream(episode, providerName, activeMovie.title)
                // The flag is cleared before the result is checked, so taps work again after both
                // success and failure.
                isResolving.value = false
                if (resolved != null && resolved.url.isNotBlank()) {
                    // The queue position is this episode's index in the Success state's episode
                    // list, and a missing poster becomes an empty string.
                    PlaybackQueue.setQueue(
                        activeMovie.computedId,
                        activeMovie.title,
                        activeMovie.posterUrl ?: "",
                        providerName,
                        (state as DetailsUiState.Success).episodes,
                        index
                    )
                    // The referer falls back to the episode page URL when the resolver returns
                    // none.
                    onPlayEpisode(
                        resolved.url,
                        episode.title,
                        episode.url,
                        resolved.referer ?: episode.url
                    )
                } else {
                    Toast.makeText(context, "Gagal memuat server video episode ini", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}
