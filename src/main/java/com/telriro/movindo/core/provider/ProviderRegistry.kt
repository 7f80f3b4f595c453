package com.telriro.movindo.core.provider

import com.telriro.movindo.core.model.Episode
import com.telriro.movindo.core.model.Movie
import com.telriro.movindo.core.model.StreamCandidate
import com.telriro.movindo.core.model.StreamResult
import com.telriro.movindo.core.util.TitleSanitizer
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

/**
 * ProviderRegistry — pusat pendaftaran provider aktif.
 *
 * Provider yang gagal tidak pernah menghentikan
 * seluruh pipeline pencarian / ekstraksi. Setiap call ke provider dibungkus
 * try/catch dan ekstraksi tetap memakai `suspend` (tanpa runBlocking).
 */
object ProviderRegistry {

    private val providers = ConcurrentHashMap<String, BaseProvider>()

    init {
        // Daftarkan provider aktif
        register(IdlixProvider(), "idlix", "server_idlix", "default")
        // LK21 provider
        register(Lk21Provider(), "lk21", "server_lk21", "bioskop", "layarkaca21")
    }

    fun register(p: BaseProvider, vararg aliases: String) {
        // Keys are stored lowercase so get() is case-insensitive. A later register() with the same
        // name or alias silently replaces the earlier provider.
        providers[p.name.lowercase()] = p
        aliases.forEach { providers[it.lowercase()] = p }
    }

    fun get(name: String): BaseProvider? = providers[name.lowercase()]

    /**
     * Semua provider aktif (tanpa duplikat nama kanonik).
     */
    fun all(): List<BaseProvider> {
        val seen = HashSet<String>()
        // Aliases map to the same instance, so this keeps one entry per canonical name.
        // ConcurrentHashMap iteration has no fixed order, so which providers come first is not
        // guaranteed.
        return providers.values.filter { seen.add(it.name) }
    }

    /**
     * Agresif query expansion: menangani variasi judul seperti
     * "Spider Man", "Spiderman", "Spider-Man", "Xmen", "X Men"
     */
    fun expandSearchQueries(query: String): List<String> {
        val q = query.trim()
        if (q.isBlank()) return emptyList()
        
        val variations = mutableSetOf<String>()
        variations.add(q)
        
        // 1. Menangani spasi/tanpa spasi untuk nama manusia (Spider Man, Iron Man, dll)
        val manRegex = Regex("(?i)\\b(spider|iron|ant|bat|super|aqua|x|pac|he|dead)man\\b")
        if (manRegex.containsMatchIn(q)) {
            // "Spiderman" -> "Spider-Man", "Spider Man"
            variations.add(q.replace(manRegex) { match ->
                val word = match.groupValues[1]
                // The last three characters are the matched "man" with its original case.
                // "Spiderman" gives "Spider-man", and "SpiderMan" gives "Spider-Man".
                val suffix = match.groupValues[0].takeLast(3) // "man"
                "$word-$suffix"
            })
            variations.add(q.replace(manRegex) { match ->
                val word = match.groupValues[1]
                val suffix = match.groupValues[0].takeLast(3) // "man"
                "$word $suffix"
            })
        }
        
        // 2. Menangani X-Men/Xmen
        val xRegex = Regex("(?i)\\bxmen\\b")
        if (xRegex.containsMatchIn(q)) {
            variations.add(q.replace(xRegex, "x-men"))
            variations.add(q.replace(xRegex, "x men"))
        }

        // 3. Hapus tanda hubung atau pisahkan
        if (q.contains("-")) {
            // "Spider-Man" gives "Spider Man" here and "SpiderMan" on the next line.
            variations.add(q.replace("-", " "))
            variations.add(q.replace("-", ""))
        }

        // mutableSetOf keeps insertion order and drops duplicates, so the untouched query is
        // always first.
        return variations.toList()
    }

    /** Cari judul ke seluruh provider secara paralel (gagal-safe). */
    suspend fun searchAll(query: String): List<Movie> = coroutineScope {
        val activeProviders = all()
        val queries = expandSearchQueries(query)
        val results = mutableListOf<Movie>()
        
        // Cari varian query sampai terkumpul minimal 12 hasil atau semua query dieksekusi
        for (q in queries) {
            val deferreds = activeProviders.map { provider ->
                async {
                    try { provider.search(q) } catch (_: Exception) { emptyList() }
                }
            }
            val newResults = deferreds.awaitAll().flatten()
            results.addAll(newResults)
            // The limit is checked only after a whole query batch, so every result of that batch
            // is kept. For example, 10 results plus a batch of 8 gives 18.
            if (results.size >= 12) break // Cukup jika sudah ada cukup banyak hasil
        }
        
        // Dedup berdasarkan title yang sudah disanitasi
        val seen = HashSet<String>()
        // Only the first movie for each normalized title is kept, so results from earlier query
        // variants, starting with the original query, win.
        results.filter { seen.add(TitleSanitizer.normalizeKey(it.title)) }
    }

    /**
     * CROSS PROVIDER EPISODE LIST:
     * Jika provider utama (misal Idlix) gagal memuat episode,
     * coba cari di provider lain (mis. LK21) untuk dapatkan daftar episodenya.
     */
    suspend fun findCrossProviderEpisodes(
        movieTitle: String,
        excludeProvider: String
    ): Pair<String, List<Episode>> {
        val cleanTitle = TitleSanitizer.cleanTitle(movieTitle)
        val others = all().filter { it.name.lowercase() != excludeProvider.lowercase() }
        val queries = expandSearchQueries(cleanTitle)
        
        // Providers and queries are tried one after another. The first non-empty episode list
        // wins, and any failure just moves on to the next query.
        for (other in others) {
            for (q in queries) {
                try {
                    val hasil = other.search(q)
                    val match = TitleSanitizer.bestMatch(cleanTitle, hasil) ?: continue
                    val eps = other.getEpisodes(match.url)
                    if (eps.isNotEmpty()) {
                        return Pair(other.name, eps)
                    }
                } catch (_: Exception) {}
            }
        }
        // An empty name with an empty list means no other provider had episodes.
        return Pair("", emptyList())
    }

    /**
     * CROSS-PROVIDER FALLBACK: jika provider utama gagal untuk suatu episode,
     * cari judul yang sama di provider lain lalu coba ekstrak.
     */
    suspend fun findCrossProviderFallback(
        movieTitle: String,
        epNum: Float,
        excludeProvider: String
    ): Pair<Episode?, List<StreamCandidate>> {
        val cleanTitle = TitleSanitizer.cleanTitle(movieTitle)
        val others = all().filter { it.name.lowercase() != excludeProvider.lowercase() }
        val queries = expandSearchQueries(cleanTitle)
        
        for (other in others) {
            for (q in queries) {
                try {
                    val hasil = other.search(q)
                    val match = TitleSanitizer.bestMatch(cleanTitle, hasil) ?: continue
                    val eps = other.getEpisodes(match.url)
                    // epNum is compared exactly. When no episode matches, the first episode is
                    // used, which covers titles with a single entry.
                    val targetEp = eps.firstOrNull { it.epNum == epNum } ?: eps.firstOrNull() ?: continue
                    val streams = other.extractStreams(targetEp)
                    if (streams.isNotEmpty()) {
                        return Pair(targetEp, streams)
                    }
                } catch (_: Exception) {}
            }
        }
        return Pair(null, emptyList())
    }

    /**
     * resolveStream(): mencoba setiap stream secara berurutan dari
     * provider asal. Jika SEMUA gagal, lakukan CROSS-PROVIDER fallback
     * (cari judul sama di provider lain). Tidak pernah throw.
     */
    suspend fun resolveStream(
        episode: Episode,
        preferredProvider: String = "",
        movieTitle: String = ""
    ): StreamResult? = withContext(Dispatchers.IO) {
        val provName = preferredProvider.ifBlank {
            // With no preferred provider, the provider is guessed from the URL, and "idlix" is the
            // default.
            if (episode.url.contains("lk21", ignoreCase = true) || episode.url.contains("layarkaca", ignoreCase = true)) "lk21" else "idlix"
        }
        // An unknown name falls back to an arbitrary active provider. It returns null only when
        // none are registered.
        val provider = get(provName) ?: all().firstOrNull() ?: return@withContext null
        
        val candidates = try { provider.extractStreams(episode) } catch (_: Exception) { emptyList() }
        
        // Coba stream dari provider asal
        for (c in candidates) {
            // A candidate that fails or resolves to a blank URL is skipped, and the next one is
            // tried in order.
            try {
                val r = c.resolve()
                if (r != null && r.url.isNotBlank()) return@withContext r
            } catch (_: Throwable) {}
        }
        
        // SEMUA gagal — coba CROSS-PROVIDER fallback
        val titleToSearch = movieTitle.ifBlank { episode.title }
        val cleanTitle = TitleSanitizer.cleanTitle(titleToSearch)
        
        val fallbackResult = try {
            findCrossProviderFallback(cleanTitle, episode.epNum, provName)
        } catch (_: Exception) { Pair(null, emptyList()) }
        
        for (c in fallbackResult.second) {
            try {
                val r = c.resolve()
                if (r != null && r.url.isNotBlank()) return@withContext r
            } catch (_: Throwable) {}
        }
        
        return@withContext null
    }

    /** Versi orkestrator dari resolveStream — menerima string url langsung. */
    suspend fun resolveStreamForEpisodeUrl(
        episodeUrl: String,
        episodeTitle: String = "",
        preferredProvider: String = "",
        movieTitle: String = ""
    ): StreamResult? {
        // The episode number is set to 0f, so a cross-provider fallback usually takes the first
        // episode of the matched title.
        val ep = Episode(episodeTitle.ifBlank { "Movie" }, 0f, episodeUrl)
        return resolveStream(ep, preferredProvider, movieTitle)
    }
}
