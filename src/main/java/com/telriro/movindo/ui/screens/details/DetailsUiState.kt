package com.telriro.movindo.ui.screens.details

import com.telriro.movindo.core.model.Episode

/**
 * DetailsViewModel always ends in Success, with a single full-movie entry when no episodes load.
 */
sealed class DetailsUiState {
    object Loading : DetailsUiState()
    data class Error(val message: String) : DetailsUiState()
    data class Success(val episodes: List<Episode>) : DetailsUiState()
}
