/*
 * Holds the state of a details screen: the episode list, the movie's details, its bookmark flag
 * and per-episode progress, and it turns an episode into a playable or downloadable stream.
 * loadEpisodes starts repository collectors and a background fetch from a provider picked by name
 * or guessed from the URL. setMovieInfo seeds currentMovie. The fetch merges its details into
 * currentMovie, and its title drives the cross-provider search when the chosen provider yields
 * nothing. Stream resolution tries the chosen provider's candidates in order, then candidates
 * found on other providers by cleaned title and episode number.
 */
package com.telriro.movindo.ui.screens.details

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.telriro.movindo.MovindoApp
import com.telriro.movindo.core.data.local.entity.EpisodeProgressEntity
import com.telriro.movindo.core.data.repository.MovieRepository
import com.telriro.movindo.core.model.Episode
import com.telriro.movindo.core.model.Movie
import com.telriro.movindo.core.model.StreamCandidate
import com.telriro.movindo.core.model.StreamResult
import com.telriro.movindo.core.provider.ProviderRegistry
import com.telriro.movindo.core.util.TitleSanitizer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class DetailsViewModel : ViewModel() {

    /**
     * Read from the application singleton, so the app instance must exist before this view model
     * is created.
     */
    private val repository: MovieRepository = MovindoApp.getInstance().repository

    /**
     * loadEpisodes sets Loading again on each call, and its background fetch ends in Success on
     * every path unless it is cancelled, never in an error state.
     */
    private val _uiState = MutableStateFlow<DetailsUiState>(DetailsUiState.Loading)
    val uiState: StateFlow<DetailsUiState> = _uiState.asStateFlow()

    private val _isBookmarked = MutableStateFlow(false)
    val isBookmarked = _isBookmarked.asStateFlow()

    /**
     * Keyed by episodeUrl; if two progress rows share a URL, associateBy keeps the later one.
     */
    private val _progressMap = MutableStateFlow<Map<String, EpisodeProgressEntity>>(emptyMap())
    val progressMap = _progressMap.asStateFlow()

    // Simpan info movie saat ini
    private var currentMovie: Movie? = null

    /**
     * Always assigned together with currentMovie so observers see the same movie the fallback
     * searches use.
     */
    private val _movieState = MutableStateFlow<Movie?>(null)
    val movieState: StateFlow<Movie?> = _movieState.asStateFlow()

    // The endless collectors of the last loadEpisodes and setMovieInfo calls, cancelled when they
    // are called again so collectors do not pile up.
    private var bookmarkJob: Job? = null
    private var progressJob: Job? = null
    private var movieBookmarkJob: Job? = null

    fun loadEpisodes(movieUrl: String, providerName: String = "", movieId: String = "") {
        // Cek bookmark
        bookmarkJob?.cancel()
        bookmarkJob = viewModelScope.launch {
            _uiState.value = DetailsUiState.Loading
            try {
                if (movieId.isNotBlank()) {
                    // collect does not return while the flow stays open. With a blank movieId the
                    // bookmark flag is left at its previous value.
                    repository.isBookmarked(movieId).collect { _isBookmarked.value = it }
                }
            } catch (_: Exception) {}
        }

        // Load progress map
        progressJob?.cancel()
        progressJob = viewModelScope.launch {
            if (movieId.isNotBlank()) {
                // With a blank movieId no collector starts and the previous progress map stays in
                // place.
                repository.getProgressForMovie(movieId).collect { list ->
                    _progressMap.value = list.associateBy { it.episodeUrl }
                }
            }
        }

        viewModelScope.launch(Dispatchers.IO) {
            // With no provider given, it is guessed from the URL text, and anything unrecognised is
            // treated as idlix. Both cross-provider fallbacks below leave this provider out.
            val resolvedProvider = providerFor(movieUrl, providerName)
            try {
                // An unknown id falls back to the first registered provider; if none are
                // registered, first() throws and the outer catch takes over.
                val provider = ProviderRegistry.get(resolvedProvider) ?: ProviderRegistry.all().first()

                try {
                    // Failures fetching details are swallowed here so the episode scrape below
                    // still runs.
                    val fetchedMovie = provider.getMovieDetails(movieUrl)
                    if (fetchedMovie != null) {
                        // Fetched values replace seeded ones only when non-blank, non-null or
                        // non-empty, and unlisted fields such as the title stay as seeded.
                        // Example: seeded poster "a" with fetched poster "" keeps "a". With
                        // nothing seeded, the fetched movie is used whole.
                        val safeMovie = currentMovie?.copy(
                            posterUrl = fetchedMovie.posterUrl?.takeIf { it.isNotBlank() } ?: currentMovie?.posterUrl,
                            synopsis = fetchedMovie.synopsis?.takeIf { it.isNotBlank() } ?: currentMovie?.synopsis,
                            rating = fetchedMovie.rating ?: currentMovie?.rating,
                            genres = fetchedMovie.genres.takeIf { it.isNotEmpty() } ?: currentMovie?.genres ?: emptyList(),
                            duration = fetchedMovie.duration ?: currentMovie?.duration,
                            year = fetchedMovie.year ?: currentMovie?.year
                        ) ?: fetchedMovie
                        currentMovie = safeMovie
                        _movieState.value = safeMovie
                    }
                } catch (_: Exception) {}

                // Coba scrape episodes dari provider utama
                var episodes = provider.getEpisodes(movieUrl)

                // Fallback lintas provider
                val titleToSearch = currentMovie?.title
                // The search title comes from setMovieInfo or from the details just fetched;
                // without one, no fallback is tried.
                if (episodes.isEmpty() && !titleToSearch.isNullOrBlank()) {
                    val cleanTitle = TitleSanitizer.cleanTitle(titleToSearch)
                    // Only the episode list in the returned pair is used.
                    val fallback = ProviderRegistry.findCrossProviderEpisodes(cleanTitle, resolvedProvider)
                    if (fallback.second.isNotEmpty()) {
                        episodes = fallback.second
                    }
                }

                // Tanpa episode, tampilkan tombol putar film penuh
                val result = if (episodes.isEmpty()) {
                    // A single pseudo-episode pointing at the movie URL itself, so the list is
                    // never empty.
                    listOf(Episode(
                        title = "Putar Film Penuh (Full Movie)",
                        epNum = 1.0f,
                        url = movieUrl,
                    ))
                } else {
                    episodes
                }
                _uiState.value = DetailsUiState.Success(result)
            } catch (e: Exception) {
                // Fallback lintas provider setelah kegagalan
                val titleToSearch = currentMovie?.title
                // Reached when the scrape or provider lookup throws. The same title-based fallback
                // is retried before giving up.
                if (!titleToSearch.isNullOrBlank()) {
                    try {
                        val cleanTitle = TitleSanitizer.cleanTitle(titleToSearch)
                        val fallback = ProviderRegistry.findCrossProviderEpisodes(cleanTitle, resolvedProvider)
                        if (fallback.second.isNotEmpty()) {
                            _uiState.value = DetailsUiState.Success(fallback.second)
                            // Returns early so the full-movie entry below does not overwrite the
                            // fallback episodes.
                            return@launch
                        }
                    } catch (ex: Exception) {
                        // Ignore
                    }
                }

                // Tetap tampilkan tombol putar film penuh meskipun episodes gagal di-load
                _uiState.value = DetailsUiState.Success(
                    listOf(Episode(
                        title = "Putar Film Penuh (Full Movie)",
                        epNum = 1.0f,
                        url = movieUrl,
                    ))
                )
            }
        }
    }

    /**
     * Can be called before or after loadEpisodes. Its title feeds the merge and fallbacks there.
     */
    fun setMovieInfo(movie: Movie) {
        currentMovie = movie
        _movieState.value = movie
        movieBookmarkJob?.cancel()
        movieBookmarkJob = viewModelScope.launch {
            // Keyed by computedId, while loadEpisodes uses its movieId argument. Both collectors
            // write the same flag, and the latest emission wins.
            repository.isBookmarked(movie.computedId).collect { _isBookmarked.value = it }
        }
    }

    fun setDramaInfo(movie: Movie) = setMovieInfo(movie)

    /**
     * The movie set by setMovieInfo or by a details fetch takes precedence; fallbackMovie is used
     * only when none is known yet.
     */
    fun toggleBookmark(fallbackMovie: Movie) {
        val targetMovie = currentMovie ?: fallbackMovie
        viewModelScope.launch {
            repository.toggleBookmark(targetMovie)
        }
    }

    /**
     * Returns the first stream with a non-blank URL, or null when the primary provider and the
     * fallback both fail. It runs on the IO dispatcher.
     */
    suspend fun resolveStream(episode: Episode, providerName: String, movieTitle: String = ""): StreamResult? {
        return withContext(Dispatchers.IO) {
            val resolvedProviderId = providerFor(episode.url, providerName)
            val provider = ProviderRegistry.get(resolvedProviderId) ?: ProviderRegistry.all().first()
            
            // 1. Coba resolve stream langsung dari provider terpilih
            val candidates = try { 
                provider.extractStreams(episode) 
            } catch (e: Exception) { 
                Log.e("MovindoStream", "Error extracting streams from $resolvedProviderId for ${episode.title}", e)
                emptyList() 
            }
            Log.d("MovindoStream", "Found ${candidates.size} stream candidates for ${episode.title} ($resolvedProviderId)")

            // Sequential resolving attempt: cycle through list to find a working one
            var resolvedStream: StreamResult? = null
            // Candidates are tried one at a time in the provider's order. A throw or a blank URL
            // moves on to the next candidate, and Throwable is caught so any failure only skips
            // that candidate.
            for (candidate in candidates) {
                try {
                    val res = candidate.resolve()
                    if (res != null && res.url.isNotBlank()) {
                        Log.d("MovindoStream", "Success resolving stream from server: ${candidate.server}")
                        resolvedStream = res
                        break
                    }
                } catch (e: Throwable) {
                    Log.e("MovindoStream", "Failed candidate: ${candidate.server}", e)
                }
            }
            if (resolvedStream != null) return@withContext resolvedStream

            // 2. Fallback lintas provider
            val safeTitle = TitleSanitizer.cleanTitle(movieTitle.ifBlank { currentMovie?.title ?: episode.title })
            // The title tried is movieTitle, else the current movie's title, else the episode
            // title, cleaned before the search; a failed search yields an empty list.
            val fallbackResult = try { 
                ProviderRegistry.findCrossProviderFallback(safeTitle, episode.epNum, resolvedProviderId) 
            } catch (e: Exception) { null to emptyList<StreamCandidate>() }

            for (candidate in fallbackResult.second) {
                try {
                    val res = candidate.resolve()
                    if (res != null && res.url.isNotBlank()) {
                        Log.d("MovindoStream", "Success resolving fallback stream: ${candidate.server}")
                        return@withContext res
                    }
                } catch (e: Throwable) {
                    Log.e("MovindoStream", "Failed fallback candidate: ${candidate.server}", e)
                }
            }

            // Reached only when every candidate from both sources failed or there were none.
            return@withContext null
        }
    }

    /**
     * Follows the same path as resolveStream but puts non-HLS candidates first and logs nothing.
     */
    suspend fun resolveDownloadStream(episode: Episode, providerName: String, movieTitle: String = ""): StreamResult? {
        return withContext(Dispatchers.IO) {
            val resolvedProviderId = providerFor(episode.url, providerName)
            val provider = ProviderRegistry.get(resolvedProviderId) ?: ProviderRegistry.all().first()
            
            val candidates = try { 
                provider.extractStreams(episode) 
            } catch (e: Exception) { 
                emptyList() 
            }
            
            // Prioritize non-HLS (MP4-based) streams
            val sortedCandidates = candidates.sortedBy { it.isHls }
            // sortedBy is stable and false sorts before true, so non-HLS candidates come first and
            // each group keeps its order. Example: [HLS A, MP4 B, HLS C] becomes [B, A, C].
            // resolve() runs only until one succeeds.
            val targetStream = sortedCandidates.firstNotNullOfOrNull { candidate ->
                try {
                    candidate.resolve()?.takeIf { it.url.isNotBlank() }
                } catch (e: Throwable) {
                    null
                }
            }
            
            if (targetStream != null) return@withContext targetStream
            
            // Lakukan fallback jika gagal
            val safeTitle = TitleSanitizer.cleanTitle(movieTitle.ifBlank { currentMovie?.title ?: episode.title })
            // The provider that already failed is passed along so the search is told to leave it
            // out.
            val fallbackResult = try {
                ProviderRegistry.findCrossProviderFallback(safeTitle, episode.epNum, resolvedProviderId)
            } catch (e: Exception) {
                null to emptyList()
            }
            
            // Fallback candidates get the same non-HLS-first order. The result is null if none
            // resolve.
            val sortedFallbackCandidates = fallbackResult.second.sortedBy { it.isHls }
            return@withContext sortedFallbackCandidates.firstNotNullOfOrNull { candidate ->
                try {
                    candidate.resolve()?.takeIf { it.url.isNotBlank() }
                } catch (e: Throwable) {
                    null
                }
            }
        }
    }

    /** With no provider given, it is guessed from the URL text; anything unrecognised is idlix. */
    private fun providerFor(url: String, providerName: String): String = if (providerName.isBlank()) {
        // idlix is checked first, so a URL naming both sites maps to idlix. A given providerName
        // is returned unchanged, even one the registry does not know, which then falls back to the
        // first provider.
        when {
            url.contains("idlix", ignoreCase = true) -> "idlix"
            url.contains("lk21", ignoreCase = true) || url.contains("layarkaca", ignoreCase = true) -> "lk21"
            else -> "idlix"
        }
    } else providerName
}
