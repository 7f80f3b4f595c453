package com.telriro.movindo.core.provider

import com.telriro.movindo.core.model.BoxOfficeMovie
import com.telriro.movindo.core.model.Episode
import com.telriro.movindo.core.model.Movie
import com.telriro.movindo.core.model.MovieCategoryGroup
import com.telriro.movindo.core.model.StreamCandidate
import com.telriro.movindo.core.network.NetworkClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jsoup.Jsoup
import org.jsoup.nodes.Document

/**
 * Kontrak satu provider (situs streaming). Kegagalan jaringan dilempar sebagai exception;
 * ProviderRegistry dan pemanggil lain yang menangkapnya.
 */
abstract class BaseProvider {
    abstract val name: String

    abstract suspend fun search(query: String): List<Movie>
    abstract suspend fun getEpisodes(url: String): List<Episode>
    abstract suspend fun extractStreams(episode: Episode): List<StreamCandidate>
    abstract suspend fun getMovieDetails(url: String): Movie?
    abstract suspend fun getCuratedCategories(): List<MovieCategoryGroup>
    abstract suspend fun getLatestMovies(): List<Movie>
    abstract suspend fun getOngoing(): List<Movie>

    /** Ambil halaman lalu parse; link relatif diselesaikan terhadap url halaman. */
    protected suspend fun fetchDocument(url: String, referer: String = ""): Document = withContext(Dispatchers.IO) {
        Jsoup.parse(NetworkClient.get(url, referer), url)
    }

    /** Slug dari url halaman judul, dipakai sebagai id yang stabil. */
    protected fun slugOf(url: String): String = url.trimEnd('/').substringAfterLast('/')

    /** Satu kategori kurasi dari kartu-kartunya; null bila labelnya atau isinya kosong. */
    protected fun categoryOf(label: String, cards: List<Movie>): MovieCategoryGroup? =
        if (label.isBlank() || cards.isEmpty()) null
        else MovieCategoryGroup(label, cards.map { BoxOfficeMovie(it.title, it.url, it.posterUrl, name, it.rating, it.year) })
}
