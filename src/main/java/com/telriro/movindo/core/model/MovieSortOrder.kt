/*
 * Sort choices for movie lists, each carrying the Indonesian label shown for it.
 */
package com.telriro.movindo.core.model

enum class MovieSortOrder(val label: String) {
    DEFAULT("Terbaru"),
    RATING("Rating Tertinggi"),
    A_TO_Z("A - Z"),
    Z_TO_A("Z - A")
}
