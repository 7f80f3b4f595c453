/*
 * Pairs a category name with the box office movies listed under it.
 */
package com.telriro.movindo.core.model

data class MovieCategoryGroup(
    val category: String,
    val movieList: List<BoxOfficeMovie>
)
