/*
 * Holds one title's scraped metadata and derives display values from it: a stable id, a parsed and
 * formatted rating, a series flag taken from type or URL path, and a server label mapped from the
 * provider.
 */
package com.telriro.movindo.core.model

import java.util.Locale

data class Movie(
    val title: String,
    val url: String,
    val posterUrl: String? = null,
    val provider: String = "idlix",
    val type: String? = "Movie",
    val status: String? = null,
    val synopsis: String? = null,
    val rating: String? = null,
    val id: String = "",
    val genres: List<String> = emptyList(),
    val duration: String? = null,
    val year: String? = null,
    val quality: String? = null,
    val trailerUrl: String? = null
) {
    /**
     * Falls back to the URL's hash when id is blank, so the same URL always gives the same id.
     */
    val computedId: String get() = id.ifBlank { url.hashCode().toString() }

    // Rating parsing — replace koma dengan titik, ambil angka pertama; selain itu 0
    fun getNumericRating(): Float {
        // A null rating yields 0, and a comma decimal such as "7,5" becomes "7.5".
        val raw = rating?.replace(',', '.')?.trim() ?: return 0f
        // Cari angka desimal/integer pertama di string (misal "8.5", "10", "7.5/10")
        val match = Regex("""\d+(\.\d+)?""").find(raw) ?: return 0f
        return match.value.toFloatOrNull() ?: 0f
    }

    fun getCleanRating(): String? {
        val value = getNumericRating()
        // Zero or unparseable ratings give null; for example "7.5/10" matches 7.5 first and
        // formats as "7.5".
        return if (value <= 0f) null else String.format(Locale.US, "%.1f", value)
    }

    val isSeries: Boolean get() = type.equals("Series", ignoreCase = true) ||
                                  url.contains("/serial/", ignoreCase = true) ||
                                  url.contains("/series/", ignoreCase = true)

    val safeServerName: String
        get() = when (provider.lowercase()) {
            "idlix"   -> "Server Alpha"
            "lk21"    -> "Server Beta"
            "rebahin" -> "Server Gamma"
            else      -> {
                // Unknown providers are labelled Beta when the URL mentions lk21 or juragan,
                // otherwise Alpha.
                if (this.url.contains("lk21") || this.url.contains("juragan")) {
                    "Server Beta"
                } else {
                    "Server Alpha"
                }
            }
        }
}
