package com.telriro.movindo.core.util

import com.telriro.movindo.core.model.Movie

/**
 * Membersihkan judul dari tahun, tag kualitas dan label season, supaya judul
 * yang sama di provider berbeda bisa dicocokkan.
 */
object TitleSanitizer {

    private val yearRegex = Regex("""\(\s*\d{4}\s*\)""")
    private val tagRegex = Regex(
        """(?i)\b(?:season\s*\d+|sub(?:title)?\s*indo(?:nesia)?|f?hd|cam|web-?dl|bluray|\d{3,4}p)\b"""
    )

    fun cleanTitle(title: String): String = title
        .replace(yearRegex, " ")
        .replace(tagRegex, " ")
        .replace(Regex("""\s+"""), " ")
        .trim()
        .trimEnd('-', ':', '|')
        .trim()

    fun normalizeKey(title: String): String = cleanTitle(title).lowercase().filter { it.isLetterOrDigit() }

    /**
     * Exact normalized match first; otherwise the candidate with the best containment or
     * token overlap score, provided it reaches half. Null when nothing is close.
     */
    fun bestMatch(title: String, movies: List<Movie>): Movie? {
        val key = normalizeKey(cleanTitle(title))
        if (key.isEmpty()) return null
        movies.firstOrNull { normalizeKey(cleanTitle(it.title)) == key }?.let { return it }

        val tokens = tokens(title)
        var best: Movie? = null
        var bestScore = 0.5
        for (movie in movies) {
            val otherKey = normalizeKey(cleanTitle(movie.title))
            if (otherKey.isEmpty()) continue
            val containment = if (otherKey.contains(key) || key.contains(otherKey)) {
                minOf(key.length, otherKey.length).toDouble() / maxOf(key.length, otherKey.length)
            } else 0.0
            val otherTokens = tokens(movie.title)
            val overlap = (tokens intersect otherTokens).size.toDouble() / (tokens union otherTokens).size.coerceAtLeast(1)
            val score = maxOf(containment, overlap)
            if (score >= bestScore && (best == null || score > bestScore)) {
                best = movie
                bestScore = score
            }
        }
        return best
    }

    private fun tokens(title: String): Set<String> =
        cleanTitle(title).lowercase().split(Regex("""[^\p{L}\p{N}]+""")).filter { it.isNotBlank() }.toSet()
}
