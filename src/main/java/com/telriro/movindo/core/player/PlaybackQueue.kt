/*
 * Holds the episode list and current position of the playing title as StateFlows for the player UI
 * to collect. It also stores the title and provider name that stream resolution needs. setQueue
 * replaces all of this at once, and moveToIndex only moves within bounds. resolveStream passes the
 * stored provider and title to ProviderRegistry, so setQueue has to run first; before that, both
 * are empty strings.
 */
package com.telriro.movindo.core.player

import com.telriro.movindo.core.model.Episode
import com.telriro.movindo.core.model.StreamResult
import com.telriro.movindo.core.provider.ProviderRegistry
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Antrean episode dari judul yang sedang diputar (untuk episode berikut/sebelumnya).
 */
object PlaybackQueue {

    private val _episodes = MutableStateFlow<List<Episode>>(emptyList())
    val episodes: StateFlow<List<Episode>> = _episodes.asStateFlow()

    // -1 while the queue is empty.
    private val _currentIndex = MutableStateFlow(-1)
    val currentIndex: StateFlow<Int> = _currentIndex.asStateFlow()

    private var movieTitle = ""
    private var providerName = ""

    fun setQueue(
        contentId: String,
        movieTitle: String,
        coverUrl: String,
        providerName: String,
        episodes: List<Episode>,
        currentIndex: Int
    ) {
        this.movieTitle = movieTitle
        this.providerName = providerName
        _episodes.value = episodes
        // The index is clamped: 7 with three episodes becomes 2, and -5 becomes 0.
        _currentIndex.value = if (episodes.isEmpty()) -1 else currentIndex.coerceIn(0, episodes.lastIndex)
    }

    fun moveToIndex(index: Int) {
        // An out-of-range index, including any index on an empty queue, is ignored without error.
        if (index in _episodes.value.indices) _currentIndex.value = index
    }

    suspend fun resolveStream(episode: Episode): StreamResult? =
        ProviderRegistry.resolveStream(episode, providerName, movieTitle)
}
