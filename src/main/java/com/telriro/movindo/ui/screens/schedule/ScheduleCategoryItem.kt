/*
 * Draws one category as a selectable filter chip in a lazy list. It looks the category up by index
 * and marks it selected when that index equals the shared selected-index state. Clicks go to a
 * remembered ScheduleCategoryClick, and the label, with the movie count, is drawn by
 * ScheduleCategoryLabel.
 */
package com.telriro.movindo.ui.screens.schedule

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import com.telriro.movindo.core.model.MovieCategoryGroup

class ScheduleCategoryItem(
    private val items: List<MovieCategoryGroup>,
    private val viewModel: ScheduleViewModel,
    private val selectedCategoryIndex: State<Int>,
) {
    @Composable
    fun Item(
        scope: LazyItemScope,
        index: Int,
    ) {
        val category = items[index]
        // The state value is read during composition, so a change of selection recomposes this
        // item and only the matching index shows as selected.
        val isSelected = index == selectedCategoryIndex.value
        val filterChipColors =
            FilterChipDefaults.filterChipColors(
                selectedContainerColor = MaterialTheme.colorScheme.primary,
                selectedLabelColor = MaterialTheme.colorScheme.onPrimary,
            )
        val count = category.movieList.size
        // Keyed on the view model and index, so the same click object is reused across
        // recompositions until either one changes.
        val onChipClick =
            remember(viewModel, index) {
                ScheduleCategoryClick(
                    viewModel = viewModel,
                    index = index,
                )
            }
        FilterChip(
            selected = isSelected,
            onClick = onChipClick,
            label = {
                ScheduleCategoryLabel(
                    category = category,
                    isSelected = isSelected,
                    count = count,
                )
            },
            colors = filterChipColors,
        )
    }
}
