// Stand-in for the app's own server and for the two streaming sites, which cannot be reached here:
// one local HTTP server on 127.0.0.1 that builds every answer per request from StubCatalogue.
package com.telriro.movindo.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Base64
import java.util.TreeMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.imageio.ImageIO

data class StubRequest(val path: String, val query: String, val headers: Map<String, String>)

class StubServer {
    @Volatile var releaseTag = "v1.0.12"
    /** Every request answers 503. */
    @Volatile var down = false
    /** Sites ("idlix", "lk21") whose pages answer 500. */
    val failingSites: MutableSet<String> = ConcurrentHashMap.newKeySet()
    /** The .mp4 and .m4s media answer with bytes that no player decodes. */
    @Volatile var brokenMedia = false
    /** Replaces a provider's base URL in /api/domains. */
    val domainOverrides: MutableMap<String, String> = ConcurrentHashMap()

    private val log = CopyOnWriteArrayList<StubRequest>()
    val requests: List<StubRequest> get() = log.toList()
    fun clearLog() = log.clear()

    private var server: HttpServer? = null
    private var pool: ExecutorService? = null
    val baseUrl: String get() = "http://127.0.0.1:${server!!.address.port}"

    private class Resp(val code: Int, val type: String, val body: ByteArray)

    fun start(port: Int = 0): StubServer {
        val threads = Executors.newCachedThreadPool { r -> Thread(r, "stub-server").apply { isDaemon = true } }
        pool = threads
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).also {
            it.executor = threads
            it.createContext("/") { ex -> handle(ex) }
            it.start()
        }
        return this
    }

    fun stop() {
        server?.stop(0)
        pool?.shutdownNow()
    }

    private fun handle(ex: HttpExchange) {
        try {
            val path = ex.requestURI.rawPath
            val query = ex.requestURI.rawQuery.orEmpty()
            val headers = TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER)
            ex.requestHeaders.forEach { (k, v) -> headers[k] = v.joinToString(",") }
            log.add(StubRequest(path, query, headers))
            val params = query.split('&').filter { '=' in it }
                .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
            val r = if (down) text(503, "down") else try {
                route(path.split('/').filter { it.isNotEmpty() }, params)
            } catch (e: Exception) {
                text(500, e.toString())
            }
            ex.responseHeaders.set("Content-Type", r.type)
            val head = ex.requestMethod == "HEAD"
            ex.sendResponseHeaders(r.code, if (head || r.body.isEmpty()) -1 else r.body.size.toLong())
            if (!head) ex.responseBody.write(r.body)
        } finally {
            ex.close()
        }
    }

    private fun route(seg: List<String>, params: Map<String, String>): Resp {
        val first = seg.firstOrNull() ?: return text(404, "not found")
        val site = listOf("idlix", "lk21").firstOrNull { first.startsWith(it) }
        return when {
            seg == listOf("api", "domains") -> json(
                listOf("idlix", "lk21", "rebahin").joinToString(",", "{", "}") {
                    "\"$it\":" + quote(domainOverrides[it] ?: "$baseUrl/$it")
                }
            )
            seg == listOf("api", "release") -> json(
                "{\"tag_name\":${quote(releaseTag)},\"name\":${quote("Movindo $releaseTag")}," +
                    "\"download_url\":${quote("$baseUrl/download/movindo-$releaseTag.apk")}}"
            )
            seg == listOf("api", "supporters") -> json(
                """{"goal":{"title":"Biaya Server Bulan Ini","target":500000,"collected":125000},"supporters":[""" +
                    """{"name":"Budi","amount":50000,"message":"Semangat terus!"},""" +
                    """{"name":"Siti","amount":50000,"message":"Terima kasih, lancar jaya"},""" +
                    """{"name":"Anonim","amount":25000,"message":"Mantap"}]}"""
            )
            first == "media" && seg.size == 2 -> media(seg[1])
            first == "download" && seg.size == 2 -> Resp(200, "application/vnd.android.package-archive", bytes(seg[1], 65536))
            first == "player" && seg.size == 3 -> player(seg[1], seg[2])
            first == "putarin" && seg.size == 3 && seg[1] == "embed" -> {
                val payload = Base64.getEncoder().encodeToString("$baseUrl/media/${seg[2]}.m3u8".reversed().toByteArray())
                html("Putarin", """<div id="player" data-payload="$payload"></div>""")
            }
            site != null && site in failingSites -> text(500, "site error")
            site == "idlix" -> idlix("$baseUrl/$first", seg.drop(1), params)
            site == "lk21" -> lk21("$baseUrl/$first", seg.drop(1), params)
            else -> text(404, "not found")
        } ?: text(404, "not found")
    }

    // --- idlix: article.item cards, sections on the home page, div.players iframes ---

    private fun idlix(base: String, rest: List<String>, params: Map<String, String>): Resp? {
        fun url(t: StubTitle) = "$base/${if (t.series) "series" else "movie"}/${t.slug}/"
        fun cards(list: List<StubTitle>) = list.joinToString("", "<div class=\"items\">", "</div>") {
            """<article class="item"><div class="poster"><img src="${poster(it)}" alt="${it.name("idlix")}">""" +
                """<span class="rating">${it.rating}</span></div><h3><a href="${url(it)}">${it.name("idlix")}</a></h3>""" +
                """<span class="year">${it.year}</span></article>"""
        }
        fun players(t: StubTitle, ep: Int) = t.sites.getValue("idlix")[ep - 1].joinToString("", "<div class=\"players\">", "</div>") {
            """<iframe src="${embed(it, "idlix", t.slug, ep)}" allowfullscreen></iframe>"""
        }
        val all = StubCatalogue.on("idlix")
        return when {
            rest.isEmpty() && params["s"] != null -> html("Hasil pencarian", cards(search(all, "idlix", params.getValue("s"))))
            rest.isEmpty() -> html("Idlix", "<h2>Terbaru</h2><div id=\"terbaru\">${cards(all)}</div>" +
                "<h2>Sedang Tayang</h2><div id=\"ongoing\">${cards(all.filter { it.series })}</div>")
            rest == listOf("box-office") -> html("Box Office", categories("idlix").joinToString("") { (name, list) ->
                "<section class=\"category\"><h2>$name</h2>${cards(list)}</section>"
            })
            rest.size == 2 && rest[0] in listOf("movie", "series") -> {
                val t = StubCatalogue.find("idlix", rest[1])?.takeIf { it.series == (rest[0] == "series") } ?: return null
                html(t.name("idlix"), """<div class="sheader"><img class="poster" src="${poster(t)}"><h1>${t.name("idlix")}</h1>""" +
                    """<span class="year">${t.year}</span><span class="rating">${t.rating}</span><div class="genres">""" +
                    t.genres.joinToString("") { "<a href=\"#\">$it</a>" } + "</div></div><div class=\"synopsis\"><p>${t.synopsis}</p></div>" +
                    if (!t.series) players(t, 1) else t.sites.getValue("idlix").indices.joinToString("", "<ul class=\"episodes\">", "</ul>") {
                        """<li data-num="${it + 1}"><a href="$base/episode/${t.slug}-episode-${it + 1}/">Episode ${it + 1}</a></li>"""
                    })
            }
            rest.size == 2 && rest[0] == "episode" -> {
                val m = Regex("(.+)-episode-(\\d+)").matchEntire(rest[1]) ?: return null
                val t = StubCatalogue.find("idlix", m.groupValues[1])?.takeIf { it.series } ?: return null
                val ep = m.groupValues[2].toInt()
                if (ep !in 1..t.sites.getValue("idlix").size) return null
                html(t.name("idlix"), "<h1>${t.name("idlix")} Episode $ep</h1>${players(t, ep)}")
            }
            else -> null
        }
    }

    // --- lk21: div.film-list div.film cards, separate list pages, li[data-iframe] servers ---

    private fun lk21(base: String, rest: List<String>, params: Map<String, String>): Resp? {
        fun url(t: StubTitle) = "$base/${if (t.series) "series" else "film"}/${t.slug}/"
        fun cards(list: List<StubTitle>) = list.joinToString("", "<div class=\"film-list\">", "</div>") {
            """<div class="film"><a class="poster" href="${url(it)}"><img src="${poster(it)}" alt="${it.name("lk21")}"></a>""" +
                """<h2 class="film-title"><a href="${url(it)}">${it.name("lk21")}</a></h2>""" +
                """<span class="film-rating">${it.rating}</span><span class="film-year">${it.year}</span></div>"""
        }
        fun servers(t: StubTitle, ep: Int): String {
            val embeds = t.sites.getValue("lk21")[ep - 1].map { embed(it, "lk21", t.slug, ep) }
            return "<iframe id=\"main-player\" src=\"${embeds.first()}\"></iframe>" +
                embeds.withIndex().joinToString("", "<ul class=\"server-list\">", "</ul>") { (i, e) ->
                    "<li data-iframe=\"$e\">Server ${i + 1}</li>"
                }
        }
        val all = StubCatalogue.on("lk21")
        val t = if (rest.size >= 2 && rest[0] in listOf("film", "series")) {
            StubCatalogue.find("lk21", rest[1])?.takeIf { it.series == (rest[0] == "series") } ?: return null
        } else null
        return when {
            rest.isEmpty() || rest == listOf("latest") -> html("Film Terbaru", cards(all))
            rest == listOf("ongoing") -> html("Series Ongoing", cards(all.filter { it.series }))
            rest == listOf("search") -> html("Cari", cards(search(all, "lk21", params["q"].orEmpty())))
            rest == listOf("populer") -> html("Populer", categories("lk21").joinToString("") { (name, list) ->
                "<div class=\"category\"><h3 class=\"category-title\">$name</h3>${cards(list)}</div>"
            })
            t != null && rest.size == 2 -> html(t.name("lk21"), """<div class="film-detail"><div class="film-poster">""" +
                """<img src="${poster(t)}"></div><h1 class="film-title">${t.name("lk21")}</h1><ul class="film-info">""" +
                """<li class="year">${t.year}</li><li class="rating">${t.rating}</li><li class="genre">""" +
                t.genres.joinToString("") { "<a href=\"#\">$it</a>" } + "</li></ul><div class=\"film-synopsis\">${t.synopsis}</div></div>" +
                if (!t.series) servers(t, 1) else t.sites.getValue("lk21").indices.joinToString("", "<div class=\"episode-list\">", "</div>") {
                    "<a href=\"${url(t)}episode-${it + 1}/\">Eps ${it + 1}</a>"
                })
            t != null && t.series && rest.size == 3 -> {
                val ep = rest[2].removePrefix("episode-").toIntOrNull() ?: return null
                if (ep !in 1..t.sites.getValue("lk21").size) return null
                html(t.name("lk21"), "<h1 class=\"film-title\">${t.name("lk21")} Eps $ep</h1>${servers(t, ep)}")
            }
            else -> null
        }
    }

    private fun search(list: List<StubTitle>, site: String, q: String) =
        list.filter { q.isNotBlank() && it.name(site).contains(q.trim(), ignoreCase = true) }

    private fun categories(site: String) = listOf(
        "Box Office Minggu Ini" to StubCatalogue.on(site).filter { !it.series },
        "Rating Tertinggi" to StubCatalogue.on(site).sortedByDescending { it.rating.toDouble() }.take(4)
    )

    private fun poster(t: StubTitle) = "$baseUrl/media/poster-${t.slug}.png"

    private fun embed(kind: String, site: String, slug: String, ep: Int) =
        if (kind == "putarin") "$baseUrl/putarin/embed/$site-$slug-$ep" else "$baseUrl/player/$kind/$site-$slug-$ep"

    // --- embed players: the shapes MediaStreamExtractor reads ---

    private fun player(kind: String, id: String): Resp? = when (kind) {
        "sources" -> html("Player", "<div id=\"player\"></div><script>const SOURCES = [" +
            "{\"link\": \"$baseUrl/media/$id-720.mp4\", \"label\": \"720p\", \"type\": \"mp4\"}, " +
            "{\"link\": \"$baseUrl/media/$id-480.mp4\", \"label\": \"480p\", \"type\": \"mp4\"}];</script>")
        "video" -> html("Player", "<video controls><source src=\"/media/$id.mp4\" type=\"video/mp4\"></video>")
        "nested" -> html("Player", "<iframe src=\"$baseUrl/player/sources/$id\"></iframe>")
        else -> null // "dead"
    }

    private fun media(name: String): Resp = when (name.substringAfterLast('.')) {
        "m3u8" -> Resp(200, "application/vnd.apple.mpegurl", ("#EXTM3U\n#EXT-X-VERSION:6\n#EXT-X-TARGETDURATION:10\n" +
            "#EXT-X-MEDIA-SEQUENCE:0\n#EXT-X-MAP:URI=\"${name.removeSuffix(".m3u8")}-init.m4s\"\n" +
            "#EXTINF:10.0,\n${name.removeSuffix(".m3u8")}-0.m4s\n#EXT-X-ENDLIST\n").toByteArray())
        "png" -> {
            val img = BufferedImage(120, 180, BufferedImage.TYPE_INT_RGB)
            val rgb = name.hashCode() and 0x7f7f7f or 0x303030
            for (x in 0 until 120) for (y in 0 until 180) img.setRGB(x, y, rgb)
            Resp(200, "image/png", ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray())
        }
        "mp4" -> Resp(200, "video/mp4", if (brokenMedia) bytes(name, 32768) else wav(90))
        "m4s" -> Resp(200, "video/mp4", if (brokenMedia) bytes(name, 4096) else if (name.endsWith("-init.m4s")) fmp4Init() else fmp4Segment(10))
        else -> text(404, "not found")
    }

    /** The "video": [seconds] of silent 4 kHz 8-bit mono WAV, the smallest file a player decodes with a real duration. */
    private fun wav(seconds: Int): ByteArray {
        val n = 4000 * seconds
        val b = java.nio.ByteBuffer.allocate(44 + n).order(java.nio.ByteOrder.LITTLE_ENDIAN)
        b.put("RIFF".toByteArray()).putInt(36 + n).put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
            .putInt(4000).putInt(4000).putShort(1).putShort(8).put("data".toByteArray()).putInt(n)
        while (b.hasRemaining()) b.put(0x80.toByte())
        return b.array()
    }

    /**
     * The HLS "video" as fragmented MP4: one track of silent 4 kHz 16-bit mono PCM ('sowt'), which a player reads
     * without a codec. The init segment describes the track; each media segment holds [seconds] of it.
     */
    private fun fmp4Init(): ByteArray {
        val matrix = arrayOf<Any>(0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000)
        val stbl = box("stbl", box("stsd", 0, 1, box("sowt", 0, 1, 0, 0, 0x10010, 0, 4000 shl 16)),
            box("stts", 0, 0), box("stsc", 0, 0), box("stsz", 0, 0, 0), box("stco", 0, 0))
        val mdia = box("mdia", box("mdhd", 0, 0, 0, 4000, 0, 0x55c40000), box("hdlr", 0, 0, "soun", 0, 0, 0, "\u0000"),
            box("minf", box("smhd", 0, 0), box("dinf", box("dref", 0, 1, box("url ", 1))), stbl))
        return box("ftyp", "iso6", 0, "iso6") + box("moov",
            box("mvhd", 0, 0, 0, 4000, 0, 0x10000, 0x1000000, 0, 0, *matrix, 0, 0, 0, 0, 0, 0, 2),
            box("trak", box("tkhd", 7, 0, 0, 1, 0, 0, 0, 0, 0, 0x1000000, *matrix, 0, 0), mdia),
            box("mvex", box("trex", 0, 1, 1, 0, 0, 0)))
    }

    /** Samples of 1000 frames (2000 bytes, 0.25 s), their sizes and durations from the fragment's defaults. */
    private fun fmp4Segment(seconds: Int): ByteArray {
        fun moof(dataOffset: Int) = box("moof", box("mfhd", 0, 1), box("traf", box("tfhd", 0x020018, 1, 1000, 2000),
            box("tfdt", 0, 0), box("trun", 1, seconds * 4, dataOffset)))
        return moof(moof(0).size + 8) + box("mdat", ByteArray(seconds * 8000))
    }

    /** An MP4 box: its size, its type, then each part (an Int as 4 big-endian bytes, a String as ASCII, bytes as they are). */
    private fun box(type: String, vararg parts: Any): ByteArray {
        val body = ByteArrayOutputStream()
        val out = java.io.DataOutputStream(body)
        for (p in parts) when (p) {
            is Int -> out.writeInt(p)
            is String -> out.writeBytes(p)
            is ByteArray -> out.write(p)
        }
        return java.nio.ByteBuffer.allocate(8 + body.size()).putInt(8 + body.size()).put(type.toByteArray()).put(body.toByteArray()).array()
    }

    private fun bytes(name: String, size: Int): ByteArray {
        val seed = name.hashCode()
        return ByteArray(size) { (it * 31 + seed).toByte() }
    }

    private fun quote(s: String) = "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\""
    private fun text(code: Int, s: String) = Resp(code, "text/plain; charset=utf-8", s.toByteArray())
    private fun json(s: String) = Resp(200, "application/json; charset=utf-8", s.toByteArray())
    private fun html(title: String, body: String) = Resp(200, "text/html; charset=utf-8",
        "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>$title</title></head><body>$body</body></html>".toByteArray())
}
