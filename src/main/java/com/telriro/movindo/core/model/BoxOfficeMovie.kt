package com.telriro.movindo.core.model

/**
 * One card of a curated (box office) category.
 */
data class BoxOfficeMovie(
    val title: String,
    val url: String,
    val posterUrl: String? = null,
    val provider: String = "idlix",
    val rating: String? = null,
    val year: String? = null
)
