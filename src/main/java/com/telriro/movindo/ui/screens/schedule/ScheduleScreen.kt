/*
 * Shows the box office screen: a search field, a row of category chips, and the movies of the
 * selected category filtered by the query. All data comes from ScheduleViewModel flows collected
 * as Compose state. Query, refresh flag and uiState are read here as plain values, and the
 * selected index and bookmarked URLs go to the item helpers. In the Success state, each
 * recomposition recomputes the selected category and the filtered list from the current values. A
 * new query or chip choice therefore shows up without any stored derived state.
 */
package com.telriro.movindo.ui.screens.schedule

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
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

import com.telriro.movindo.ui.screens.CenterLoading
import com.telriro.movindo.ui.screens.CenterMessage
import com.telriro.movindo.ui.screens.MenuTopBar

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ScheduleScreen(
    onOpenDrawer: () -> Unit,
    onDramaClick: (url: String, title: String, provider: String) -> Unit,
    viewModel: ScheduleViewModel = viewModel()
) {
    // These three are read as plain values, so any change to them recomposes the whole screen
    // body.
    val uiState by viewModel.uiState.collectAsState()
    val searchQuery by viewModel.searchQuery.collectAsState()
    val isRefreshing by viewModel.isRefreshing.collectAsState()
    // The item classes take these as State objects and read them themselves.
    val selectedCategoryIndexState = viewModel.selectedCategoryIndex.collectAsState()
    val bookmarkedUrlsState = viewModel.bookmarkedUrls.collectAsState()

    Scaffold(
        topBar = {
            MenuTopBar(
                "Box Office",
                onOpenDrawer,
                actions = {
                    if (isRefreshing) {
                        // While a refresh runs, the spinner replaces the refresh button, so the
                        // bar offers no way to start a second refresh.
                        CircularProgressIndicator(modifier = Modifier.padding(12.dp).size(24.dp), strokeWidth = 2.dp)
                    } else {
                        // The refresh button passes true, while the error retry below calls
                        // loadSchedule with its default argument.
                        IconButton(onClick = { viewModel.loadSchedule(true) }) {
                            Icon(Icons.Default.Refresh, contentDescription = "Muat Ulang")
                        }
                    }
                }
            )
        }
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            when (val state = uiState) {
                ScheduleUiState.Loading -> CenterLoading()
                is ScheduleUiState.Error -> CenterMessage(state.message, onRetry = { viewModel.loadSchedule() })
                is ScheduleUiState.Success -> {
                    val categories = state.categories
                    // A refresh may bring fewer categories than the stored index expects.
                    val selected = categories.getOrElse(selectedCategoryIndexState.value) { categories.first() }
                    // The query is trimmed and compared case-insensitively, so "  ab " matches the
                    // title "Abc". A blank query becomes the empty string, which every title
                    // contains, so all movies of the category stay.
                    val filtered = selected.movieList.filter { it.title.contains(searchQuery.trim(), ignoreCase = true) }
                    val categoryItem = ScheduleCategoryItem(categories, viewModel, selectedCategoryIndexState)
                    // Keys come out as index and name, for example "2:X". The index prefix keeps
                    // two categories with the same name from producing the same key.
                    val categoryKey = ScheduleCategoryKey({ index, group -> "$index:${group.category}" }, categories)
                    val movieItem = ScheduleMovieItem(filtered, onDramaClick, bookmarkedUrlsState)
                    // The search field stays above the chips and the list in every Success state,
                    // even when nothing matches.
                    Column(Modifier.fillMaxSize()) {
                        OutlinedTextField(
                            value = searchQuery,
                            onValueChange = viewModel::setSearchQuery,
                            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                            placeholder = { Text("Cari judul film...") },
                            leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                            singleLine = true
                        )
                        LazyRow(
                            contentPadding = PaddingValues(horizontal = 16.dp),
                            horizontalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            // One chip per category; each is drawn by categoryItem for its index.
                            items(
                                count = categories.size,
                                key = { categoryKey(it)!! },
                                contentType = ScheduleCategoryContentType(categories)
                            ) { index ->
                                categoryItem.Item(this, index)
                            }
                        }
                        // The empty message is chosen by the query. A blank query means the
                        // category itself holds no movies; otherwise the search matched nothing.
                        if (filtered.isEmpty()) {
                            CenterMessage(
                                if (searchQuery.isBlank()) "Kategori ini belum berisi film"
                                else "Tidak ada film yang cocok dengan pencarian"
                            )
                        } else {
                            LazyColumn(
                                modifier = Modifier.fillMaxSize(),
                                contentPadding = PaddingValues(16.dp),
                                verticalArrangement = Arrangement.spacedBy(10.dp)
                            ) {
                                // No key is given here, so movie rows are identified by their
                                // position in the filtered list.
                                items(
                                    count = filtered.size,
                                    contentType = ScheduleMovieContentType({ null }, filtered)
                                ) { index ->
                                    movieItem.Item(this, index)
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
