/*
 * Turns a per-item content-type function into a lookup by index, passing it the movie at that
 * index.
 */
package com.telriro.movindo.ui.screens.schedule

import com.telriro.movindo.core.model.BoxOfficeMovie

class ScheduleMovieContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<BoxOfficeMovie>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
