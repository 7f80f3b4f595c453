// Stand-in data for the two streaming sites: the small catalogue StubServer builds its pages from.
package com.telriro.movindo.stub

/**
 * [sites] maps a site ("idlix", "lk21") to its entries: one list of embed kinds per episode
 * (a film has exactly one entry, embedded on the film page; an empty list means a series page
 * without episodes). Embed kinds: "sources", "video", "nested", "putarin", "dead".
 */
class StubTitle(
    val slug: String,
    val title: String,
    val year: Int,
    val rating: String,
    val genres: List<String>,
    val synopsis: String,
    val series: Boolean,
    val sites: Map<String, List<List<String>>>,
    private val names: Map<String, String> = emptyMap()
) {
    fun name(site: String) = names[site] ?: title
}

object StubCatalogue {
    val titles = listOf(
        StubTitle(
            "spider-man-no-way-home", "Spider-Man: No Way Home", 2021, "8.2",
            listOf("Aksi", "Petualangan", "Fiksi Ilmiah"),
            "Identitas Spider-Man terbongkar, dan Peter Parker meminta bantuan Doctor Strange.", false,
            mapOf("idlix" to listOf(listOf("dead", "sources")), "lk21" to listOf(listOf("video")))
        ),
        StubTitle(
            "kisah-kampung-sebelah", "Kisah Kampung Sebelah", 2024, "7.6", listOf("Drama", "Komedi"),
            "Warga dua kampung bertetangga berebut juara lomba tujuh belasan.", true,
            mapOf("idlix" to emptyList(), "lk21" to listOf(listOf("sources"), listOf("video"), listOf("nested"))),
            mapOf("idlix" to "Kisah Kampung Sebelah Season 1", "lk21" to "Kisah Kampung Sebelah (2024)")
        ),
        StubTitle(
            "pengabdi-malam", "Pengabdi Malam", 2023, "7.1", listOf("Horor", "Misteri"),
            "Penjaga malam sebuah rumah tua mendengar suara dari lantai atas yang terkunci.", true,
            mapOf("idlix" to listOf(listOf("dead"), listOf("dead")), "lk21" to listOf(listOf("putarin"), listOf("nested")))
        ),
        StubTitle(
            "dune-part-two", "Dune: Part Two", 2024, "8.5", listOf("Fiksi Ilmiah", "Petualangan"),
            "Paul Atreides bersatu dengan kaum Fremen untuk membalas dendam keluarganya.", false,
            mapOf("idlix" to listOf(listOf("nested")))
        ),
        StubTitle(
            "warung-tengah-malam", "Warung Tengah Malam", 2024, "7.8", listOf("Komedi", "Horor"),
            "Warung yang hanya buka lewat tengah malam punya pelanggan yang tidak biasa.", false,
            mapOf("lk21" to listOf(listOf("dead", "putarin")))
        ),
        StubTitle(
            "langit-jingga", "Langit Jingga", 2022, "8.0", listOf("Romantis", "Drama"),
            "Dua sahabat lama bertemu lagi di kota kecil tempat mereka tumbuh.", true,
            mapOf("idlix" to listOf(listOf("sources"), listOf("video"), listOf("putarin")))
        )
    )

    fun on(site: String) = titles.filter { site in it.sites }.sortedByDescending { it.year }

    fun find(site: String, slug: String) = titles.firstOrNull { it.slug == slug && site in it.sites }
}
