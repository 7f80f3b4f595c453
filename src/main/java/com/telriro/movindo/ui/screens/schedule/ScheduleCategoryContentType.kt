package com.telriro.movindo.ui.screens.schedule

import com.telriro.movindo.core.model.MovieCategoryGroup

class ScheduleCategoryContentType(
    private val items: List<MovieCategoryGroup>,
) : (Int) -> Any? {
    // Categories share no content type; the lookup only checks the index.
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
