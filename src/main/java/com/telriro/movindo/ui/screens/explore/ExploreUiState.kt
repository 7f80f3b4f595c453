/*
 * Defines the four states of the explore screen: idle, loading, a list of movies, or an error
 * message.
 */
package com.telriro.movindo.ui.screens.explore

import com.telriro.movindo.core.model.Movie

sealed class ExploreUiState {
    object Idle    : ExploreUiState()
    object Loading : ExploreUiState()
    data class Success(val results: List<Movie>) : ExploreUiState()
    data class Error(val message: String)        : ExploreUiState()
}
