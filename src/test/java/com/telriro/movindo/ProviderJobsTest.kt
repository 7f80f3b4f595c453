/*
 * Exercises the provider layer directly, without any UI. It covers ProviderRegistry search, lists,
 * details, episodes and stream resolving, the repository's curated categories,
 * DynamicDomainResolver and TitleSanitizer. Every test except the TitleSanitizer one calls
 * TestStub.use() first, then switches stub fields such as failingSites, domainOverrides or down to
 * drive failure paths. Expected values come from StubCatalogue, whose titles carry a name per
 * site, a slug, a series flag and per-site lists of embed kinds. Suspend calls run inside
 * runBlocking.
 */
package com.telriro.movindo

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.telriro.movindo.core.model.Episode
import com.telriro.movindo.core.model.Movie
import com.telriro.movindo.core.network.NetworkClient
import com.telriro.movindo.core.provider.DynamicDomainResolver
import com.telriro.movindo.core.provider.ProviderRegistry
import com.telriro.movindo.core.util.TitleSanitizer
import com.telriro.movindo.stub.StubCatalogue
import java.io.IOException
import java.net.URI
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ProviderJobsTest {
    /**
     * Fails with a NullPointerException when nothing is registered under site.
     */
    private fun provider(site: String) = ProviderRegistry.get(site)!!

    /** Search across both providers: query variants, no duplicate titles, a failing provider does not stop the other. */
    @Test
    fun searchAcrossProviders() = runBlocking<Unit> {
        val stub = TestStub.use()
        // "Spiderman" must reach "Spider-Man: No Way Home" and, although both providers are
        // queried, the merged result holds that title once.
        assertEquals(listOf("Spider-Man: No Way Home"), ProviderRegistry.searchAll("Spiderman").map { it.title })
        assertTrue(stub.requests.any { it.path.startsWith("/idlix") } && stub.requests.any { it.path.startsWith("/lk21") })
        assertEquals(1, ProviderRegistry.searchAll("Kisah Kampung").size)
        // The set fixes which titles match "Malam", and the size check right after it rules out
        // duplicates.
        assertEquals(setOf("Pengabdi Malam", "Warung Tengah Malam"), ProviderRegistry.searchAll("Malam").map { it.title }.toSet())
        assertEquals(2, ProviderRegistry.searchAll("Malam").size)

        // With idlix failing, search still returns lk21's result instead of failing as a whole.
        stub.failingSites += "idlix"
        val spider = ProviderRegistry.searchAll("Spiderman")
        assertEquals(listOf("Spider-Man: No Way Home" to "lk21"), spider.map { it.title to it.provider })
    }

    /** Latest and ongoing lists of each provider; curated categories fall back to the other provider. */
    @Test
    fun listsAndCategories() = runBlocking<Unit> {
        val stub = TestStub.use()
        assertEquals(setOf("idlix", "lk21"), ProviderRegistry.all().map { it.name }.toSet())
        for (site in listOf("idlix", "lk21")) {
            val titles = StubCatalogue.on(site)
            // Latest lists follow catalogue order and use each site's own name for a title.
            assertEquals(titles.map { it.name(site) }, provider(site).getLatestMovies().map { it.title })
            val ongoing = provider(site).getOngoing()
            // Ongoing lists keep only the series, in the same order, with posters served from the
            // stub.
            assertEquals(titles.filter { it.series }.map { it.name(site) }, ongoing.map { it.title })
            assertTrue(ongoing.all { it.isSeries && it.provider == site && it.posterUrl!!.startsWith(stub.baseUrl) })
        }

        val repo = MovindoApp.getInstance().repository
        // The idlix categories come back in this order and hold only idlix films.
        val idlixCats = repo.getBoxOfficeMovies(forceRefresh = true)
        assertEquals(listOf("Box Office Minggu Ini", "Rating Tertinggi"), idlixCats.map { it.category })
        assertTrue(idlixCats.flatMap { it.movieList }.all { it.provider == "idlix" })

        stub.failingSites += "idlix"
        // With idlix failing, the same two categories are filled from lk21, and the first holds
        // lk21's non-series titles in catalogue order.
        val cats = repo.getBoxOfficeMovies(forceRefresh = true)
        assertEquals(listOf("Box Office Minggu Ini", "Rating Tertinggi"), cats.map { it.category })
        assertEquals(StubCatalogue.on("lk21").filter { !it.series }.map { it.title }, cats[0].movieList.map { it.title })
        assertTrue(cats.flatMap { it.movieList }.all { it.provider == "lk21" && it.url.startsWith("${stub.baseUrl}/lk21/") })
    }

    /** Details and episodes of every listed title; cross-provider episodes and stream fallback. */
    @Test
    fun detailsEpisodesAndFallback() = runBlocking<Unit> {
        val stub = TestStub.use()
        for (site in listOf("idlix", "lk21")) for (card in provider(site).getLatestMovies()) {
            // Each card is matched back to its catalogue title by the site's name for it.
            val t = StubCatalogue.titles.first { it.name(site) == card.title }
            val m = provider(site).getMovieDetails(card.url)!!
            // Comparing whole lists reports every mismatching field at once; the year is compared
            // in its string form.
            assertEquals(listOf(t.name(site), t.year.toString(), t.rating, t.synopsis, t.genres, site),
                listOf(m.title, m.year, m.rating, m.synopsis, m.genres, m.provider))
            assertEquals(t.series, m.isSeries)
            val eps = provider(site).getEpisodes(card.url)
            // Films have no episodes, and a series has one episode per entry listed for that site,
            // so three entries give [1.0, 2.0, 3.0].
            val count = if (t.series) t.sites.getValue(site).size else 0
            assertEquals("$site ${t.slug}", (1..count).map { it.toFloat() }, eps.map { it.epNum })
        }

        // The idlix season page lists no episodes, so findCrossProviderEpisodes must return lk21's
        // three episodes, whose URLs lack the season suffix.
        val kisah = provider("idlix").getLatestMovies().first { it.title == "Kisah Kampung Sebelah Season 1" }
        assertTrue(provider("idlix").getEpisodes(kisah.url).isEmpty())
        val (other, eps) = ProviderRegistry.findCrossProviderEpisodes(kisah.title, "idlix")
        assertEquals("lk21", other)
        assertEquals((1..3).map { "${stub.baseUrl}/lk21/series/kisah-kampung-sebelah/episode-$it/" }, eps.map { it.url })

        // Episode 2 of the idlix series resolves to lk21's media and referer, so resolveStream
        // falls back to the other provider for it.
        val pengabdi = provider("idlix").getOngoing().first { it.title == "Pengabdi Malam" }
        val ep2 = provider("idlix").getEpisodes(pengabdi.url)[1]
        val r = ProviderRegistry.resolveStream(ep2, "idlix", pengabdi.title)!!
        assertEquals("${stub.baseUrl}/media/lk21-pengabdi-malam-2-720.mp4", r.url)
        assertEquals("${stub.baseUrl}/player/sources/lk21-pengabdi-malam-2", r.referer)
    }

    /** resolveStream gives a playable URL with its referer for every embed kind; dead embeds are skipped. */
    @Test
    fun resolveStreamEachEmbedKind() = runBlocking<Unit> {
        val b = TestStub.use().baseUrl
        val kinds = mutableSetOf<String>()
        // Each site's entries hold one list of embed kinds per episode, and a film is tested as
        // one Episode built from its page URL.
        for (t in StubCatalogue.titles) for ((site, entries) in t.sites) {
            val page = provider(site).getLatestMovies().first { it.title == t.name(site) }.url
            val eps = if (t.series) provider(site).getEpisodes(page) else listOf(Episode("Putar Film Penuh (Full Movie)", 1f, page))
            assertEquals(entries.size, eps.size)
            for ((i, ep) in eps.withIndex()) {
                // The first kind other than "dead" is the one expected to answer; an episode whose
                // embeds are all dead is skipped.
                val kind = entries[i].firstOrNull { it != "dead" } ?: continue
                // Media ids follow site-slug-number, for example "idlix-langit-jingga-2" for the
                // second episode.
                val id = "$site-${t.slug}-${i + 1}"
                val r = ProviderRegistry.resolveStream(ep, site, t.name(site))!!
                // Both the sources and nested kinds lead to the 720 MP4 with the sources page as
                // referer, and video leads to the plain MP4; for putarin only the M3U8 URL is
                // fixed, and the referer is taken from the result.
                val (url, referer) = when (kind) {
                    "sources" -> "$b/media/$id-720.mp4" to "$b/player/sources/$id"
                    "video" -> "$b/media/$id.mp4" to "$b/player/video/$id"
                    "nested" -> "$b/media/$id-720.mp4" to "$b/player/sources/$id"
                    else -> "$b/media/$id.m3u8" to r.referer
                }
                assertEquals("$id $kind", url to referer, r.url to r.referer)
                assertEquals(kind == "putarin", r.isHls)
                // Every referer points at the stub's loopback host.
                assertEquals("127.0.0.1", URI(r.referer!!).host)
                // Fetching with the referer must return content, and an HLS answer must start with
                // the #EXTM3U header.
                val body = NetworkClient.get(r.url, r.referer!!)
                assertTrue(if (r.isHls) body.startsWith("#EXTM3U") else body.isNotEmpty())
                kinds += kind
            }
        }
        // All four embed kinds must have been seen at least once.
        assertEquals(setOf("sources", "video", "nested", "putarin"), kinds)
    }

    /** Domain rules: providers use the resolved base URL, force refresh picks up a change, a down server keeps the cache. */
    @Test
    fun domainRules() = runBlocking<Unit> {
        val stub = TestStub.use()
        val mirror = "${stub.baseUrl}/idlix-mirror"
        // The finally block restores the domains and re-resolves idlix, so later tests see its
        // usual base URL.
        try {
            assertEquals("${stub.baseUrl}/idlix", DynamicDomainResolver.resolve("idlix", force = true))
            stub.domainOverrides["idlix"] = mirror
            // Without force, the earlier result is kept even though the override now differs.
            assertEquals("${stub.baseUrl}/idlix", DynamicDomainResolver.resolve("idlix"))
            assertEquals(mirror, DynamicDomainResolver.resolve("idlix", force = true))
            // The log is cleared so that the next check sees only the requests from this
            // getLatestMovies call.
            stub.clearLog()
            val latest = provider("idlix").getLatestMovies()
            assertTrue(latest.isNotEmpty() && latest.all { it.url.startsWith("$mirror/") })
            assertTrue(stub.requests.isNotEmpty() && stub.requests.all { it.path.startsWith("/idlix-mirror/") })

            stub.down = true
            // resolve is a suspend function and assertThrows takes a plain lambda, hence the inner
            // runBlocking.
            assertThrows(IOException::class.java) { runBlocking { DynamicDomainResolver.resolve("idlix", force = true) } }
            // A failed forced refresh leaves the cached mirror in place, and lk21 is unaffected.
            assertEquals(mirror, DynamicDomainResolver.resolve("idlix"))
            assertEquals("${stub.baseUrl}/lk21", DynamicDomainResolver.resolve("lk21"))
        } finally {
            stub.down = false
            stub.domainOverrides.clear()
            DynamicDomainResolver.resolve("idlix", force = true)
        }
    }

    /** TitleSanitizer rules the cross-provider matching rests on: tags stripped, exact match first, else the closest, none when not close. */
    @Test
    fun titleMatchingRules() {
        // The year, "Sub Indo" and the quality tag are stripped.
        assertEquals("Spider-Man: No Way Home", TitleSanitizer.cleanTitle("Spider-Man: No Way Home (2021) Sub Indo 1080p"))
        // Builds Movies whose URL is "u/" plus the title.
        fun m(vararg titles: String) = titles.map { Movie(it, "u/$it") }
        // An exact match once tags are stripped wins over a title that only starts the same way.
        assertEquals("Pengabdi Malam (2023)",
            TitleSanitizer.bestMatch("Pengabdi Malam", m("Pengabdi Malam 2: Kembali", "Pengabdi Malam (2023)"))?.title)
        // With no exact match, the closer candidate wins over "Warung Kopi".
        assertEquals("Warung Tengah Malam Spesial",
            TitleSanitizer.bestMatch("Warung Tengah Malam", m("Warung Kopi", "Warung Tengah Malam Spesial"))?.title)
        // A shorter title contained in a candidate is not close enough and gives null, and so does
        // a query made only of a year tag.
        assertEquals(null, TitleSanitizer.bestMatch("Dune", m("Dune: Part Two", "Langit Jingga")))
        assertEquals(null, TitleSanitizer.bestMatch("(2024)", m("Dune (2024)")))
    }
}
