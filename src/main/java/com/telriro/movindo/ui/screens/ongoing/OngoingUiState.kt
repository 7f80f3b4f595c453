/*
 * Models a screen's state as one of three cases: loading, a loaded movie list, or an error
 * message.
 */
package com.telriro.movindo.ui.screens.ongoing

import com.telriro.movindo.core.model.Movie

sealed class OngoingUiState {
    object Loading : OngoingUiState()
    data class Success(val list: List<Movie>) : OngoingUiState()
    data class Error(val message: String) : OngoingUiState()
}
