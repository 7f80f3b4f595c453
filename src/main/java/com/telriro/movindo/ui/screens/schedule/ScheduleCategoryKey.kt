/*
 * Turns a key function that takes an index and a category into a lookup by index alone, reading
 * the category from the held list.
 */
package com.telriro.movindo.ui.screens.schedule

import com.telriro.movindo.core.model.MovieCategoryGroup

class ScheduleCategoryKey(
    private val key: (Int, MovieCategoryGroup) -> Any?,
    private val items: List<MovieCategoryGroup>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(index, items[index])
}
