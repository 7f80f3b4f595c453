/*
 * Scrapes the LK21 site into Movie, Episode and StreamCandidate values. Search, latest and ongoing
 * all go through list(), which parses film cards from one path on the domain given by
 * DynamicDomainResolver. Curated categories come from the popular page, grouped by its category
 * blocks. Stream extraction reads the data-iframe address of each server entry and passes it to
 * MediaStreamExtractor tagged "Server Beta".
 */
package com.telriro.movindo.core.provider

import com.telriro.movindo.core.model.Episode
import com.telriro.movindo.core.model.Movie
import com.telriro.movindo.core.model.MovieCategoryGroup
import com.telriro.movindo.core.model.StreamCandidate
import com.telriro.movindo.core.provider.extractor.MediaStreamExtractor
import java.net.URLEncoder
import org.jsoup.nodes.Element

/**
 * LK21 (Server Beta): kartu `div.film-list div.film`, daftar terbaru/ongoing/populer di halaman
 * masing-masing, server pemutar di `ul.server-list li[data-iframe]`.
 */
class Lk21Provider : BaseProvider() {
    /**
     * This name is also the provider field, the id prefix and the key for domain resolution.
     */
    override val name: String = "lk21"

    /**
     * Resolved per call, so a changed domain is used on the next request.
     */
    private suspend fun baseUrl() = DynamicDomainResolver.resolve(name)

    /**
     * Path-based: "/series/" in the url gives "Series", otherwise "Movie".
     */
    private fun typeOf(url: String) = if (url.contains("/series/")) "Series" else "Movie"

    private fun parseCard(card: Element): Movie? {
        val link = card.selectFirst(".film-title a") ?: return null
        // A blank resolved href drops the card, as a missing title link does.
        val url = link.absUrl("href").ifBlank { return null }
        return Movie(
            title = link.text().trim(),
            url = url,
            posterUrl = card.selectFirst("img[src]")?.absUrl("src"),
            provider = name,
            type = typeOf(url),
            rating = card.selectFirst(".film-rating")?.text()?.trim(),
            id = "$name-${slugOf(url)}",
            year = card.selectFirst(".film-year")?.text()?.trim()
        )
    }

    /**
     * path must begin with "/" because it is appended directly to the domain, which arrives
     * without a trailing slash.
     */
    private suspend fun list(path: String): List<Movie> =
        fetchDocument("${baseUrl()}$path").select("div.film-list div.film").mapNotNull { parseCard(it) }

    /**
     * The encoded query goes in the q parameter; "a b" becomes "q=a+b".
     */
    override suspend fun search(query: String): List<Movie> =
        list("/search?q=${URLEncoder.encode(query, "UTF-8")}")

    override suspend fun getLatestMovies(): List<Movie> = list("/latest/")

    override suspend fun getOngoing(): List<Movie> = list("/ongoing/")

    override suspend fun getCuratedCategories(): List<MovieCategoryGroup> {
        val doc = fetchDocument("${baseUrl()}/populer/")
        // Only cards inside each block count; a block with a blank title or no cards is dropped by
        // categoryOf.
        return doc.select("div.category").mapNotNull { block ->
            val label = block.selectFirst(".category-title")?.text()?.trim().orEmpty()
            categoryOf(label, block.select("div.film").mapNotNull { parseCard(it) })
        }
    }

    override suspend fun getMovieDetails(url: String): Movie? {
        val doc = fetchDocument(url)
        // Null when the detail block or its title is absent or blank.
        val detail = doc.selectFirst("div.film-detail") ?: return null
        val title = detail.selectFirst("h1.film-title")?.text()?.trim().orEmpty().ifBlank { return null }
        return Movie(
            title = title,
            url = url,
            posterUrl = detail.selectFirst(".film-poster img")?.absUrl("src"),
            provider = name,
            type = typeOf(url),
            synopsis = detail.selectFirst(".film-synopsis")?.text()?.trim(),
            rating = detail.selectFirst(".film-info .rating")?.text()?.trim(),
            id = "$name-${slugOf(url)}",
            genres = detail.select(".film-info .genre a").map { it.text().trim() }.filter { it.isNotBlank() },
            year = detail.selectFirst(".film-info .year")?.text()?.trim()
        )
    }

    // Halaman film tidak punya daftar episode, jadi hasilnya kosong.
    override suspend fun getEpisodes(url: String): List<Episode> {
        val doc = fetchDocument(url)
        return doc.select("div.episode-list a[href]").map { a ->
            val num = Regex("""\d+""").find(a.text())?.value?.toFloatOrNull() ?: 0f
            Episode(a.text().trim(), num, a.absUrl("href"))
        }
    }

    // Menerima halaman episode maupun halaman film (film memuat daftar servernya sendiri).
    override suspend fun extractStreams(episode: Episode): List<StreamCandidate> {
        val doc = fetchDocument(episode.url)
        // Entries whose data-iframe resolves blank are dropped, and repeated addresses are
        // resolved once.
        val embeds = doc.select("ul.server-list li[data-iframe]").map { it.absUrl("data-iframe") }
            .filter { it.isNotBlank() }.distinct()
        // Every server's candidates are merged in list order.
        return embeds.flatMap {
            MediaStreamExtractor.resolveEmbed(it, referer = episode.url, serverPrefix = "Server Beta")
        }
    }
}
