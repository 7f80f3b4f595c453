package com.telriro.movindo.ui.screens.schedule

import com.telriro.movindo.core.model.BoxOfficeMovie

/**
 * Card click: opens the movie's details with its url, title and provider.
 */
class ScheduleDramaClick(
    private val onDramaClick: (String, String, String) -> Unit,
    private val movie: BoxOfficeMovie,
) : () -> Unit {
    override fun invoke() {
        onDramaClick(movie.url, movie.title, movie.provider)
    }
}
