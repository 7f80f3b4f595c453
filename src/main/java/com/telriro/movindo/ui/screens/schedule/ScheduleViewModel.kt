/*
 * Loads box-office category groups from the app-wide repository into a screen state flow, and
 * mirrors saved movies as a set of their URLs. On creation it starts a load, then subscribes to
 * bookmarks; both run in the view model's scope. Category index and search text are only stored
 * here as flows and are not applied to the loaded list.
 */
package com.telriro.movindo.ui.screens.schedule

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.telriro.movindo.MovindoApp
import com.telriro.movindo.core.data.repository.MovieRepository

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class ScheduleViewModel : ViewModel() {
    private val repository = MovindoApp.getInstance().repository

    private val _uiState = MutableStateFlow<ScheduleUiState>(ScheduleUiState.Loading)
    val uiState: StateFlow<ScheduleUiState> = _uiState.asStateFlow()

    private val _selectedCategoryIndex = MutableStateFlow(0)
    val selectedCategoryIndex: StateFlow<Int> = _selectedCategoryIndex.asStateFlow()

    private val _searchQuery = MutableStateFlow("")
    val searchQuery: StateFlow<String> = _searchQuery.asStateFlow()

    private val _isRefreshing = MutableStateFlow(false)
    val isRefreshing: StateFlow<Boolean> = _isRefreshing.asStateFlow()

    private val _bookmarkedUrls = MutableStateFlow<Set<String>>(emptySet())
    val bookmarkedUrls: StateFlow<Set<String>> = _bookmarkedUrls.asStateFlow()
    private fun observeBookmarks() {
        viewModelScope.launch {
            // Each emission replaces the whole set, so removed bookmarks drop out and duplicate
            // URLs collapse into one entry.
            repository.bookmarkedMovies.collect { savedMovies ->
                _bookmarkedUrls.value = savedMovies.map { it.url }.toSet()
            }
        }
    }


    init {
        loadSchedule()
        observeBookmarks()
    }

    fun loadSchedule(forceRefresh: Boolean = false) {
        viewModelScope.launch {
            // A forced refresh keeps existing content and raises only the refresh flag; a normal
            // load shows Loading only when no Success is present yet.
            if (forceRefresh) _isRefreshing.value = true else if (_uiState.value !is ScheduleUiState.Success) {
                _uiState.value = ScheduleUiState.Loading
            }
            try {
                val categories = repository.getBoxOfficeMovies(forceRefresh)
                // An empty result becomes an Error, not an empty Success.
                if (categories.isEmpty()) {
                    _uiState.value = ScheduleUiState.Error("Kategori film tidak tersedia atau gagal dimuat.")
                } else {
                    _uiState.value = ScheduleUiState.Success(categories)
                }
            } catch (e: Exception) {
                _uiState.value = ScheduleUiState.Error(e.localizedMessage ?: "Gagal memuat kategori film")
            } finally {
                // Reset on every path, including failures, so the refresh indicator cannot stay
                // on.
                _isRefreshing.value = false
            }
        }
    }

    fun selectCategory(index: Int) {
        _selectedCategoryIndex.value = index
    }

    fun setSearchQuery(query: String) {
        _searchQuery.value = query
    }
}
