/*
 * Resolves a stream for one episode and, on a non-blank URL, writes URL, referer and title into
 * caller-held states that drive a cast dialog; otherwise it shows a short toast.
 */
package com.telriro.movindo.ui.screens.details

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.telriro.movindo.core.model.Episode
import com.telriro.movindo.core.model.Movie

internal suspend fun castFirstEpisode(
    model: DetailsViewModel,
    episode: Episode,
    providerName: String,
    movie: Movie,
    context: Context,
    isResolving: MutableState<Boolean>,
    castStreamUrl: MutableState<String>,
    castReferer: MutableState<String>,
    castMovieTitle: MutableState<String>,
    showCastDialog: MutableState<Boolean>
) {
    val result = model.resolveStream(episode, providerName, movie.title)
    // The resolving flag is cleared before branching, so it drops on both success and failure.
    isResolving.value = false
    if (result != null && result.url.isNotBlank()) {
        castStreamUrl.value = result.url
        // With no referer from the resolver, the episode page URL is used instead.
        castReferer.value = result.referer ?: episode.url
        castMovieTitle.value = movie.title
        // The dialog flag is set last, after its URL, referer and title are written.
        showCastDialog.value = true
    } else {
        Toast.makeText(context, "Gagal memuat link streaming untuk TV", Toast.LENGTH_SHORT).show()
    }
}
