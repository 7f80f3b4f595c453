/*
 * Shows a search screen: a text field bound to the view model's query, a sort menu in the top bar,
 * and a result area that switches on the view model's state. Typing, clearing and picking a sort
 * order all go to ExploreViewModel. Its query, sortOrder and uiState flows are collected here, so
 * each change the view model publishes recomposes the screen. A tap on a result goes to
 * onDramaClick with the movie unchanged.
 */
package com.telriro.movindo.ui.screens.explore

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.telriro.movindo.core.model.Movie
import com.telriro.movindo.ui.screens.CenterLoading
import com.telriro.movindo.ui.screens.CenterMessage
import com.telriro.movindo.ui.screens.MenuTopBar
import com.telriro.movindo.ui.screens.MovieGrid
import com.telriro.movindo.ui.screens.SortMenu

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ExploreScreen(
    onDramaClick: (Movie) -> Unit,
    onMenuClick: () -> Unit,
    modifier: Modifier = Modifier,
    viewModel: ExploreViewModel = viewModel()
) {
    val uiState by viewModel.uiState.collectAsState()
    val query by viewModel.query.collectAsState()
    val sortOrder by viewModel.sortOrder.collectAsState()

    Scaffold(
        modifier = modifier,
        topBar = {
            MenuTopBar(
                "Cari Film",
                onMenuClick,
                actions = { SortMenu(sortOrder, viewModel::setSortOrder) }
            )
        }
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // The field shows the collected query. Each keystroke has to go through onQueryChange
            // and come back in the flow before it appears in the field.
            OutlinedTextField(
                value = query,
                onValueChange = viewModel::onQueryChange,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                placeholder = { Text("Cari film...") },
                leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                trailingIcon = if (query.isNotBlank()) {
                    {
                        // Clearing sends an empty string down the same path as typing. The icon
                        // exists only while the query has non-blank text, so a query of spaces
                        // shows no clear button.
                        IconButton(onClick = { viewModel.onQueryChange("") }) {
                            Icon(Icons.Default.Clear, contentDescription = "Hapus")
                        }
                    }
                } else null,
                singleLine = true
            )
            Box(Modifier.fillMaxSize()) {
                // Binding uiState to a val lets the is-branches smart-cast to reach message and
                // results, which a delegated property does not allow.
                when (val state = uiState) {
                    // Idle shows the prompt before any search, and Loading shows only a spinner.
                    ExploreUiState.Idle -> CenterMessage("Ketik judul film untuk mencari")
                    ExploreUiState.Loading -> CenterLoading()
                    is ExploreUiState.Error -> CenterMessage(state.message)
                    is ExploreUiState.Success -> MovieGrid(state.results, onDramaClick)
                }
            }
        }
    }
}
