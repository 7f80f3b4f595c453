/*
 * Draws one category chip's text as the category name followed by its movie count, so a group
 * named X with 12 movies reads "X (12)". The text is bold only while that chip is selected.
 */
package com.telriro.movindo.ui.screens.schedule

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

import com.telriro.movindo.core.model.MovieCategoryGroup

@Composable
fun ScheduleCategoryLabel(
    category: MovieCategoryGroup,
    isSelected: Boolean,
    count: Int,
) {
    Text(
        text = "${category.category} ($count)",
        fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
    )
}
