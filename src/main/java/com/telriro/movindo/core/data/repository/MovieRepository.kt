/*
 * Wraps the database's movie, progress and download DAOs for bookmarks, playback history and
 * downloads, exposing Flows mapped to models alongside suspend writes. Progress saves fill a blank
 * title, poster or id from the earlier progress row or the stored movie. They mark completion at
 * 85% and report completed items to SyncManager. Curated categories are fetched on the IO
 * dispatcher from a preferred provider, then from the others, and the last non-empty result is
 * kept in memory for this repository instance.
 */
package com.telriro.movindo.core.data.repository

import com.telriro.movindo.MovindoApp
import com.telriro.movindo.core.data.local.AppDatabase
import com.telriro.movindo.core.data.local.entity.DownloadEntity
import com.telriro.movindo.core.data.local.entity.EpisodeProgressEntity
import com.telriro.movindo.core.data.local.entity.MovieEntity
import com.telriro.movindo.core.model.Movie
import com.telriro.movindo.core.model.MovieCategoryGroup
import com.telriro.movindo.core.provider.ProviderRegistry
import com.telriro.movindo.core.tracking.SyncManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * The DAOs are taken once, when the repository is constructed from the given database.
 */
class MovieRepository(private val database: AppDatabase) {
    private val movieDao = database.movieDao()
    private val progressDao = database.episodeProgressDao()
    private val downloadDao = database.downloadDao()

    /**
     * Each read of this property builds a new Flow, which converts bookmarked rows to Movie
     * through toMovie.
     */
    val bookmarkedMovies: Flow<List<Movie>>
        get() = movieDao.getBookmarkedMovies().map { entities ->
            entities.map { it.toMovie() }
        }

    /**
     * Emits false both when no row exists for the id and when the row is not bookmarked.
     */
    fun isBookmarked(movieId: String): Flow<Boolean> = movieDao
        .observeMovieById(movieId)
        .map { entity -> entity?.isBookmarked == true }

    /**
     * A movie with no row is inserted already bookmarked. An existing row only has its flag
     * flipped, so its other stored fields stay as they are. Both paths key on computedId.
     */
    suspend fun toggleBookmark(movie: Movie) {
        val existing = movieDao.getMovieById(movie.computedId)
        if (existing == null) {
            movieDao.upsertMovie(MovieEntity.fromMovie(movie, isBookmarked = true))
        } else {
            movieDao.setBookmark(movie.computedId, !existing.isBookmarked)
        }
    }

    // --- Playback Progress / History ---

    suspend fun saveMovieProgress(
        movieId: String,
        movieTitle: String,
        moviePosterUrl: String,
        streamUrl: String,
        streamTitle: String,
        positionMs: Long,
        durationMs: Long,
    ) {
        // Progress is keyed by stream URL, so replaying the same stream overwrites its row.
        val existingProgress = progressDao.getProgress(streamUrl)
        // A blank movieId skips the lookup and leaves storedMovie null.
        val storedMovie = movieId.takeIf { it.isNotBlank() }?.let { movieDao.getMovieById(it) }

        // Each field falls back in the same order: the given value, then the previous progress
        // row, then the stored movie, and otherwise an empty string.
        val posterUrl = moviePosterUrl.ifBlank { 
            existingProgress?.dramaPosterUrl?.takeIf { it.isNotBlank() } 
                ?: storedMovie?.posterUrl?.takeIf { it.isNotBlank() }
                ?: "" 
        }
        val title = movieTitle.ifBlank { 
            existingProgress?.dramaTitle?.takeIf { it.isNotBlank() }
                ?: storedMovie?.title?.takeIf { it.isNotBlank() }
                ?: "" 
        }
        val resolvedMovieId = movieId.ifBlank {
            existingProgress?.dramaId?.takeIf { it.isNotBlank() }
                ?: storedMovie?.id?.takeIf { it.isNotBlank() }
                ?: ""
        }

        // For example, 5100000 of 6000000 ms gives 0.85, which counts as complete. A zero or
        // negative duration is never complete, which also avoids dividing by zero.
        val isCompleted = if (durationMs > 0) positionMs.toFloat() / durationMs >= 0.85f else false
        val entity = EpisodeProgressEntity(
            streamUrl = streamUrl,
            dramaId = resolvedMovieId,
            dramaTitle = title,
            dramaPosterUrl = posterUrl,
            streamTitle = streamTitle,
            episodeNumber = "Movie",
            positionMs = positionMs,
            durationMs = durationMs,
            isCompleted = isCompleted,
            lastWatchedAt = System.currentTimeMillis(),
        )
        progressDao.upsertProgress(entity)

        // Scrobble to the tracking services once completed; failures are ignored
        if (isCompleted && title.isNotBlank()) {
            try {
                // Runs on every save at or past the threshold, so repeated saves of a finished
                // stream call it again.
                SyncManager.scrobbleEpisode(title, "Movie", streamTitle)
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Forwards drama id, title, poster, episode URL and episode title in that order as the movie
     * id, title, poster, stream URL and stream title.
     */
    suspend fun saveEpisodeProgress(
        dramaId: String,
        dramaTitle: String,
        dramaPosterUrl: String,
        episodeUrl: String,
        episodeTitle: String,
        episodeNumber: String,
        positionMs: Long,
        durationMs: Long,
    ) = saveMovieProgress(dramaId, dramaTitle, dramaPosterUrl, episodeUrl, episodeTitle, positionMs, durationMs)

    /**
     * Same lookup as getStreamProgress, keyed by the episode URL.
     */
    suspend fun getEpisodeProgress(episodeUrl: String): EpisodeProgressEntity? = getStreamProgress(episodeUrl)

    suspend fun getStreamProgress(streamUrl: String): EpisodeProgressEntity? = progressDao.getProgress(streamUrl)

    fun getProgressForMovie(movieId: String): Flow<List<EpisodeProgressEntity>> =
        progressDao.observeProgressForDrama(movieId)

    val recentHistory: Flow<List<EpisodeProgressEntity>>
        get() = progressDao.observeRecentHistory()

    suspend fun clearHistory() {
        progressDao.clearHistory()
    }

    suspend fun deleteHistory(streamUrl: String) {
        progressDao.deleteProgress(streamUrl)
    }

    suspend fun cleanupCorruptedHistory() {
        progressDao.cleanupCorruptedStreamHistory()
    }

    // --- Downloads ---

    val allDownloads: Flow<List<DownloadEntity>>
        get() = downloadDao.observeAllDownloads()

    /**
     * Deletion goes through the app-wide download manager from MovindoApp.instance rather than the
     * DAO. filePath defaults to empty.
     */
    suspend fun deleteDownload(id: String, filePath: String = "") {
        MovindoApp.instance.downloadManager.deleteDownload(id, filePath)
    }

    /**
     * A null or empty value means the next call fetches again.
     */
    private var cachedBoxOffice: List<MovieCategoryGroup>? = null

    /**
     * Fetches curated categories from the preferred provider, falling back to the other providers.
     * Non-empty results are cached.
     */
    suspend fun getBoxOfficeMovies(forceRefresh: Boolean = false): List<MovieCategoryGroup> = withContext(Dispatchers.IO) {
        // The cached list is returned unless a refresh is forced.
        if (!forceRefresh && !cachedBoxOffice.isNullOrEmpty()) {
            return@withContext cachedBoxOffice!!
        }
        // Prefers the provider registered as idlix, then lk21, then the first registered one. With
        // none registered, the result is empty.
        val provider = ProviderRegistry.get("idlix") ?: ProviderRegistry.get("lk21") ?: ProviderRegistry.all().firstOrNull()
        // A provider exception becomes an empty list, which then triggers the fallback loop.
        var result = try {
            provider?.getCuratedCategories().orEmpty()
        } catch (e: Exception) {
            emptyList()
        }
        if (result.isEmpty()) {
            // Drops the primary provider by case-insensitive name. When there is no primary,
            // nothing is dropped.
            val fallbacks = ProviderRegistry.all().filterNot { it.name.lowercase() == provider?.name?.lowercase() }
            // Providers are tried in registry order, and the first non-empty result wins.
            for (fallbackProvider in fallbacks) {
                val fallbackResult = try {
                    fallbackProvider.getCuratedCategories()
                } catch (e: Exception) {
                    emptyList()
                }
                if (fallbackResult.isNotEmpty()) {
                    result = fallbackResult
                    break
                }
            }
        }
        // Empty results are not cached, so the next call tries every provider again.
        if (result.isNotEmpty()) {
            cachedBoxOffice = result
        }
        result
    }
}
