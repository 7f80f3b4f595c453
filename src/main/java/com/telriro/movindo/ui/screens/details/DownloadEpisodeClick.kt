/*
 * Turns an episode download tap into a no-argument callback. It launches a coroutine in the given
 * scope, shows a progress toast, and asks the view model to resolve a download stream. On success
 * it queues the download with the app-wide download manager; otherwise it shows a failure toast.
 */
package com.telriro.movindo.ui.screens.details

import android.content.Context
import android.widget.Toast
import com.telriro.movindo.MovindoApp
import com.telriro.movindo.core.model.Episode
import com.telriro.movindo.core.model.Movie
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DownloadEpisodeClick(
    private val scope: CoroutineScope,
    private val context: Context,
    private val viewModel: DetailsViewModel,
    private val episode: Episode,
    private val providerName: String,
    private val activeMovie: Movie
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            Toast.makeText(context, "Mengekstrak unduhan...", Toast.LENGTH_SHORT).show()
            val resolved = viewModel.resolveDownloadStream(episode, providerName, activeMovie.title)
            // A null result and a blank URL both count as failure, and nothing is queued in either
            // case.
            if (resolved != null && resolved.url.isNotBlank()) {
                // A missing poster is passed as an empty string, and a missing referer falls back
                // to the episode page URL.
                MovindoApp.instance.downloadManager.enqueueDownload(
                    activeMovie.computedId,
                    activeMovie.title,
                    activeMovie.posterUrl ?: "",
                    episode.title,
                    episode.url,
                    resolved.url,
                    resolved.referer ?: episode.url
                )
                Toast.makeText(context, "Mulai mengunduh! Cek progres di tab Unduhan.", Toast.LENGTH_LONG).show()
            } else {
                Toast.makeText(context, "Gagal mengunduh episode ini", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
