/*
 * Represents the schedule screen as one of three states: loading, loaded category groups, or an
 * error message.
 */
package com.telriro.movindo.ui.screens.schedule

import com.telriro.movindo.core.model.MovieCategoryGroup

sealed class ScheduleUiState {
    object Loading : ScheduleUiState()
    data class Success(val categories: List<MovieCategoryGroup>) : ScheduleUiState()
    data class Error(val message: String) : ScheduleUiState()
}
