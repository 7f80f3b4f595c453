package com.telriro.movindo.core.model

/**
 * One playable entry of a title. A film has a single entry whose url is the film page.
 */
data class Episode(
    val title: String,
    val epNum: Float,
    val url: String
)
