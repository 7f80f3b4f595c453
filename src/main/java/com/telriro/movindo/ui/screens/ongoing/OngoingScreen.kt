/*
 * Shows the ongoing-movies screen by rendering whatever OngoingViewModel currently exposes. The
 * view model's uiState picks the body, which is a spinner, an error with retry, or a movie grid.
 * Its sortOrder feeds the sort menu in the top bar. Both are collected as Compose state, so each
 * new value recomposes the screen. Taps leave the screen only through the callbacks: a movie goes
 * to onDramaClick, and the menu and search icons go to their own handlers.
 */
package com.telriro.movindo.ui.screens.ongoing

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel
import com.telriro.movindo.core.model.Movie
import com.telriro.movindo.ui.screens.CenterLoading
import com.telriro.movindo.ui.screens.CenterMessage
import com.telriro.movindo.ui.screens.MenuTopBar
import com.telriro.movindo.ui.screens.MovieGrid
import com.telriro.movindo.ui.screens.SortMenu

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OngoingScreen(
    onDramaClick: (Movie) -> Unit,
    onMenuClick: () -> Unit,
    onSearchClick: () -> Unit,
    viewModel: OngoingViewModel = viewModel()
) {
    val uiState by viewModel.uiState.collectAsState()
    val sortOrder by viewModel.sortOrder.collectAsState()

    // The body gets the Scaffold's inner padding, so the content starts below the top bar rather
    // than under it.
    Scaffold(
        topBar = {
            MenuTopBar(
                "Film Terbaru",
                onMenuClick,
                actions = {
                    IconButton(onClick = onSearchClick) {
                        Icon(Icons.Default.Search, contentDescription = "Cari")
                    }
                    SortMenu(sortOrder, viewModel::setSortOrder)
                }
            )
        }
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            // Binding uiState to state lets the Error and Success branches read their fields
            // through smart casts. Retry reloads the same list through loadOngoing.
            when (val state = uiState) {
                OngoingUiState.Loading -> CenterLoading()
                is OngoingUiState.Error -> CenterMessage(state.message, onRetry = viewModel::loadOngoing)
                is OngoingUiState.Success -> MovieGrid(state.list, onDramaClick)
            }
        }
    }
}
