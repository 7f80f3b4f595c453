/*
 * Scrapes the Idlix site into Movie, Episode and StreamCandidate values. Listing calls build URLs
 * on the domain from DynamicDomainResolver, while details, episodes and streams fetch the absolute
 * url they are given. Cards from search, both home sections and the box office page all pass
 * through parseCard. Stream extraction collects the player iframe addresses and hands each one to
 * MediaStreamExtractor tagged "Server Alpha".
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
 * Idlix (Server Alpha): kartu `article.item`, beranda berisi bagian Terbaru dan Sedang Tayang,
 * embed pemutar di `div.players iframe`.
 */
class IdlixProvider : BaseProvider() {
    /**
     * This name is also the provider field, the id prefix and the key DynamicDomainResolver looks
     * up.
     */
    override val name: String = "idlix"

    /**
     * The domain is resolved on each call rather than stored, so a domain change applies to the
     * next request.
     */
    private suspend fun baseUrl() = DynamicDomainResolver.resolve(name)

    /**
     * Decided by the path alone: a url containing "/series/" gives "Series", anything else gives
     * "Movie".
     */
    private fun typeOf(url: String) = if (url.contains("/series/")) "Series" else "Movie"

    private fun parseCard(card: Element): Movie? {
        // A card without an h3 link, or whose href resolves to an empty string, gives null and is
        // dropped by mapNotNull in the callers.
        val link = card.selectFirst("h3 a") ?: return null
        val url = link.absUrl("href").ifBlank { return null }
        return Movie(
            title = link.text().trim(),
            url = url,
            posterUrl = card.selectFirst("img[src]")?.absUrl("src"),
            provider = name,
            type = typeOf(url),
            rating = card.selectFirst(".rating")?.text()?.trim(),
            id = "$name-${slugOf(url)}",
            year = card.selectFirst(".year")?.text()?.trim()
        )
    }

    override suspend fun search(query: String): List<Movie> {
        // The query is URL-encoded, so "one piece" is sent as "one+piece".
        val doc = fetchDocument("${baseUrl()}/?s=${URLEncoder.encode(query, "UTF-8")}")
        return doc.select("article.item").mapNotNull { parseCard(it) }
    }

    /**
     * This and getOngoing each download the home page separately and read different sections of
     * it.
     */
    override suspend fun getLatestMovies(): List<Movie> =
        fetchDocument("${baseUrl()}/").select("#terbaru article.item").mapNotNull { parseCard(it) }

    override suspend fun getOngoing(): List<Movie> =
        fetchDocument("${baseUrl()}/").select("#ongoing article.item").mapNotNull { parseCard(it) }

    override suspend fun getCuratedCategories(): List<MovieCategoryGroup> {
        val doc = fetchDocument("${baseUrl()}/box-office/")
        // categoryOf drops a section whose h2 is missing or blank, or that has no parsable cards.
        return doc.select("section.category").mapNotNull { section ->
            val label = section.selectFirst("h2")?.text()?.trim().orEmpty()
            categoryOf(label, section.select("article.item").mapNotNull { parseCard(it) })
        }
    }

    override suspend fun getMovieDetails(url: String): Movie? {
        val doc = fetchDocument(url)
        // A page without the header block or a title gives null instead of an exception; network
        // failures still throw.
        val header = doc.selectFirst("div.sheader") ?: return null
        val title = header.selectFirst("h1")?.text()?.trim().orEmpty().ifBlank { return null }
        return Movie(
            title = title,
            url = url,
            posterUrl = header.selectFirst("img.poster")?.absUrl("src"),
            provider = name,
            type = typeOf(url),
            synopsis = doc.selectFirst("div.synopsis")?.text()?.trim(),
            rating = header.selectFirst(".rating")?.text()?.trim(),
            id = "$name-${slugOf(url)}",
            genres = header.select("div.genres a").map { it.text().trim() }.filter { it.isNotBlank() },
            year = header.selectFirst(".year")?.text()?.trim()
        )
    }

    // Halaman film tidak punya daftar episode, jadi hasilnya kosong.
    override suspend fun getEpisodes(url: String): List<Episode> {
        val doc = fetchDocument(url)
        return doc.select("ul.episodes li").mapNotNull { li ->
            val a = li.selectFirst("a[href]") ?: return@mapNotNull null
            // The number comes from data-num first, then the first digit run in the link text,
            // then 0. For example, "Episode 12" without data-num gives 12.0.
            val num = li.attr("data-num").toFloatOrNull()
                ?: Regex("""\d+""").find(a.text())?.value?.toFloatOrNull() ?: 0f
            Episode(a.text().trim(), num, a.absUrl("href"))
        }
    }

    // Menerima halaman episode maupun halaman film (film memuat pemutarnya sendiri).
    override suspend fun extractStreams(episode: Episode): List<StreamCandidate> {
        val doc = fetchDocument(episode.url)
        // src is preferred and data-src is the fallback. Blank addresses are dropped and
        // duplicates removed, so each embed is resolved once.
        val embeds = doc.select("div.players iframe").map { it.absUrl("src").ifBlank { it.absUrl("data-src") } }
            .filter { it.isNotBlank() }.distinct()
        // Results are concatenated in iframe order, with each embed resolved in turn.
        return embeds.flatMap {
            MediaStreamExtractor.resolveEmbed(it, referer = episode.url, serverPrefix = "Server Alpha")
        }
    }
}
